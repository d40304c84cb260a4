/*
 * Drives the editor through the running program: each test starts from a new or directly saved
 * file, acts on the view's fields, table and actions on the event thread, and then checks MtnFile
 * state or the status bar text. The application and its main view are static and shared, so every
 * test resets the file with newFile before it relies on its contents. Some checks skip the dialogs
 * and background tasks by calling MtnFile's readFile, saveFile and addStep directly.
 */
package sydeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The motion-file jobs, through the running program, its MtnFile and its main view
 */
public class MotionFileTest {
    static SydeZaApp app;
    static SydeZaView view;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Launches the program once for all test classes
     */
    @BeforeClass
    public static synchronized void launch() throws Exception {
        // The null check and the synchronized modifier let RobotLinkTest call this too, so the
        // program launches only once per JVM whichever class runs first.
        if (app == null) {
            Application.launch(SydeZaApp.class, new String[0]);
            // The empty job returns only after the startup work already queued on the event thread
            // has run, so the main view exists when it is read below.
            SwingUtilities.invokeAndWait(() -> { });
            app = SydeZaApp.getApplication();
            view = (SydeZaView)app.getMainView();
        }
    }

    /**
     * Runs one of the view's actions on the event thread, as its menu item does
     */
    static void act(String action) throws Exception {
        // invokeAndWait returns once the action method does, but an action that returns a Task may
        // still be running its job in the background.
        SwingUtilities.invokeAndWait(() -> view.getContext().getActionMap(view).get(action)
                .actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, action)));
    }

    /**
     * Starts a new file from the view and shows the given page
     */
    static void newFile(int page) throws Exception {
        // Clearing the dirty flag makes discard() return true without a confirm dialog, which
        // would otherwise block the event thread and the test.
        app.mtnfile.isDirty = false;
        act("newFile");
        // Changing the spinner fires its ChangeListener, which calls showPage for the chosen page.
        SwingUtilities.invokeAndWait(() -> view.pageSpinner.setValue(page));
    }

    @Test
    public void editedFileSavesAndOpensTheSame() throws Exception {
        MtnPage page;
        String filename;

        newFile(3);
        SwingUtilities.invokeAndWait(() -> {
            view.nameField.setText("Walk");
            // postActionEvent fires the field's action, pageName here and pageNext and pageExit
            // below, just as pressing Enter does.
            view.nameField.postActionEvent();
            view.nextField.setText("4");
            view.nextField.postActionEvent();
            view.exitField.setText("5");
            view.exitField.postActionEvent();
            // Column 0 is Pause and column 1 is Time in StepTableModel, so these two calls edit
            // step 1 of page 3.
            view.stepModel.setValueAt(0.5f, 1, 0);
            view.stepModel.setValueAt(1.25f, 1, 1);
        });
        filename = folder.newFile("walk.mtn").getPath();
        app.mtnfile.filename = filename;
        assertTrue(app.mtnfile.saveFile(app));
        // Starting a new file before the read keeps the check from passing on pages still held in
        // memory.
        newFile(3);
        app.mtnfile.filename = filename;
        app.mtnfile.readFile(app);

        assertTrue(app.mtnfile.isValid);
        page = app.mtnfile.pageList[3];
        assertEquals("Walk", page.name);
        assertEquals(4, page.next);
        assertEquals(5, page.exit);
        assertEquals(2, page.step);
        assertEquals(0.5f, app.mtnfile.getStep(3, 1).pause, 0f);
        assertEquals(1.25f, app.mtnfile.getStep(3, 1).time, 0f);
    }

    @Test
    public void nextThatIsNotANumberIsTold() throws Exception {
        newFile(0);
        SwingUtilities.invokeAndWait(() -> {
            view.nextField.setText("x1");
            view.nextField.postActionEvent();
        });
        // parseInt("x1") throws, so pageNext tells notNumber and never changes page 0's next,
        // which stays 0.
        assertEquals("Not a number", view.statusMessageLabel.getText());
        assertEquals(0, app.mtnfile.pageList[0].next);
    }

    @Test
    public void invalidFilesAreRefused() throws Exception {
        File file;
        byte[] data;

        file = folder.newFile("bad.mtn");
        app.mtnfile.newFile();
        app.mtnfile.pageName(0, "Walk");
        app.mtnfile.filename = file.getPath();
        app.mtnfile.saveFile(app);
        data = Files.readAllBytes(file.toPath());

        // Writes the file without its first three bytes, the byte-order mark named in the
        // assertion message.
        Files.write(file.toPath(), Arrays.copyOfRange(data, 3, data.length));
        app.mtnfile.readFile(app);
        assertFalse("no BOM", app.mtnfile.isValid);

        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset; changing one
        // letter alters the content without its stored checksum.
        data[new String(data, "ISO-8859-1").indexOf("Walk")] = 'V';
        Files.write(file.toPath(), data);
        app.mtnfile.readFile(app);
        assertFalse("checksum", app.mtnfile.isValid);

        // The byte 7 places after the start of "enable=" is the first one after the equals sign.
        data[new String(data, "ISO-8859-1").indexOf("enable=") + 7] = 'x';
        Files.write(file.toPath(), data);
        app.mtnfile.readFile(app);
        assertFalse("not a number", app.mtnfile.isValid);
    }

    @Test
    public void fileSavedWhereTheDecimalMarkIsACommaOpens() throws Exception {
        Locale locale;

        locale = Locale.getDefault();
        app.mtnfile.newFile();
        app.mtnfile.filename = folder.newFile("comma.mtn").getPath();
        // Saving under a locale with a comma decimal mark, then reading back under the restored
        // default, checks that numbers are written in a form either locale reads; the finally
        // block keeps the change from leaking into other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(app.mtnfile.saveFile(app));
        } finally {
            Locale.setDefault(locale);
        }
        app.mtnfile.readFile(app);
        assertTrue(app.mtnfile.isValid);
    }

    @Test
    public void pageHoldsSevenSteps() throws Exception {
        int i;

        app.mtnfile.newFile();
        for (i=0; i<7; i++) {
            assertTrue(app.mtnfile.addStep(5, i, new MtnStep()));
        }
        // The eighth add returns false and leaves the count at 7; index 7 is one past the last
        // step, 0 to 6, so the delete returns null.
        assertFalse(app.mtnfile.addStep(5, 7, new MtnStep()));
        assertEquals(7, app.mtnfile.pageList[5].step);
        assertNull(app.mtnfile.deleteStep(5, 7));
        assertEquals(7, app.mtnfile.pageList[5].step);
    }

    @Test
    public void copiedStepPastesTwiceAsIndependentSteps() throws Exception {
        newFile(1);
        app.mtnfile.stepTime(1, 0, 0.5f);
        app.mtnfile.getStep(1, 0).goal[3] = 700;
        SwingUtilities.invokeAndWait(() -> view.stepTable.setRowSelectionInterval(0, 0));
        act("copyStep");
        // With no row selected, pasteStep appends at the page's step count instead of inserting.
        SwingUtilities.invokeAndWait(() -> view.stepTable.clearSelection());
        act("pasteStep");
        act("pasteStep");

        // 3 is the page's first step plus the two pastes.
        assertEquals(3, app.mtnfile.pageList[1].step);
        assertNotSame(app.mtnfile.getStep(1, 1), app.mtnfile.getStep(1, 2));
        assertEquals(700, app.mtnfile.getStep(1, 2).goal[3]);
        assertEquals(0.5f, app.mtnfile.getStep(1, 2).time, 0f);
        // pasteStep copies the goal array on each paste, so changing step 1 leaves step 2 at 700.
        app.mtnfile.getStep(1, 1).goal[3] = 100;
        assertEquals(700, app.mtnfile.getStep(1, 2).goal[3]);
    }

    @Test
    public void importedPositionsGiveGoalsAndTimeGaps() throws Exception {
        File file;

        file = folder.newFile("poses.txt");
        Files.write(file.toPath(), ("3 250 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26\n"
                + "4 0 9 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 777\n").getBytes());
        newFile(2);
        view.chooser.setSelectedFile(file);
        // invokeLater, not invokeAndWait, because the open dialog is modal and would block this
        // thread; the loop waits for it to show.
        SwingUtilities.invokeLater(() -> view.getContext().getActionMap(view).get("importPositions")
                .actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, "")));
        while (!view.chooser.isShowing()) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> view.chooser.approveSelection());
        // Waits for the rest of importPositions, queued behind the approval, to finish before the
        // checks.
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(2, app.mtnfile.pageList[2].step);
        assertEquals(26, app.mtnfile.getStep(2, 0).goal[25]);
        assertEquals(777, app.mtnfile.getStep(2, 1).goal[25]);
        // Record 1 is 3 s 250 ms, so now is 3250 and (3250 - 0) / 1000 gives 3.25; record 2 is
        // 4000, so (4000 - 3250) / 1000 gives 0.75.
        assertEquals(3.25f, app.mtnfile.getStep(2, 0).time, 1e-6f);
        assertEquals(0.75f, app.mtnfile.getStep(2, 1).time, 1e-6f);
    }

    @Test
    public void positionLineThatIsNotTwentyEightIntegersIsRefused() throws Exception {
        app.stepfile = new PositionFile();
        app.stepfile.filename = folder.newFile("short.txt").getPath();
        Files.write(new File(app.stepfile.filename).toPath(), "3 250 1 2 3\n".getBytes());
        // The line has 5 fields, not 28, so readFile throws, logs and returns false.
        assertFalse(app.stepfile.readFile());
    }
}
