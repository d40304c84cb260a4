package sydeza;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;

/**
 * The application's main frame: the current page of the motion file, its steps, and the menus
 */
public class SydeZaView extends FrameView {
    SydeZaApp app;
    JLabel statusMessageLabel;
    JProgressBar progressBar;
    JSpinner pageSpinner;
    JTextField nameField;
    JTextField nextField;
    JTextField exitField;
    JTable stepTable;
    AbstractTableModel stepModel;
    JFileChooser chooser;

    /**
     * Builds the menus, the page fields, the step table and the status bar
     */
    public SydeZaView(SingleFrameApplication app) {
        super(app);
        ActionMap actionMap;
        JMenuBar menuBar;
        JPanel pagePanel;
        JPanel panel;
        JPanel statusPanel;

        this.app = (SydeZaApp)app;
        actionMap = getContext().getActionMap(this);
        chooser = new JFileChooser();

        menuBar = new JMenuBar();
        menuBar.add(createMenu("fileMenu", "newFile", "openFile", "saveFile", "saveFileAs",
                "closeFile", "importPositions", "quit"));
        menuBar.add(createMenu("editMenu", "cutStep", "copyStep", "pasteStep"));
        menuBar.add(createMenu("robotMenu", "connectSerial", "connectTCP", "disconnect", "upload",
                "download"));
        setMenuBar(menuBar);

        // The spinner's range bounds page(), which indexes pageList: 255 pages, 0 to 254.
        pageSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 254, 1));
        // Any page change refreshes the fields and the step table.
        pageSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                showPage();
            }
        });
        nameField = new JTextField(14);
        nameField.setAction(actionMap.get("pageName"));
        nextField = new JTextField(4);
        nextField.setAction(actionMap.get("pageNext"));
        exitField = new JTextField(4);
        exitField.setAction(actionMap.get("pageExit"));
        pagePanel = new JPanel();
        pagePanel.add(new JLabel(getResourceMap().getString("pageLabel.text")));
        pagePanel.add(pageSpinner);
        pagePanel.add(new JLabel(getResourceMap().getString("nameLabel.text")));
        pagePanel.add(nameField);
        pagePanel.add(new JLabel(getResourceMap().getString("nextLabel.text")));
        pagePanel.add(nextField);
        pagePanel.add(new JLabel(getResourceMap().getString("exitLabel.text")));
        pagePanel.add(exitField);

        stepModel = new StepTableModel();
        stepTable = new JTable(stepModel);
        stepTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        panel = new JPanel(new BorderLayout());
        panel.add(pagePanel, BorderLayout.NORTH);
        panel.add(new JScrollPane(stepTable), BorderLayout.CENTER);
        setComponent(panel);

        statusMessageLabel = new JLabel(" ");
        // One step per page, so a full run of 255 pages fills the bar.
        progressBar = new JProgressBar(0, 255);
        statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(statusMessageLabel, BorderLayout.CENTER);
        statusPanel.add(progressBar, BorderLayout.EAST);
        setStatusBar(statusPanel);

        app.addExitListener(new Application.ExitListener() {
            public boolean canExit(EventObject event) {
                return discard();
            }
            public void willExit(EventObject event) {
            }
        });
        // Runs last, once every field and the table exist; with no valid file it blanks and
        // disables them.
        showPage();
    }

    /**
     * Builds a menu of actions from the action map
     * @param name Resource name of the menu
     * @param actions Names of the actions on it
     * @return The menu
     */
    private JMenu createMenu(String name, String... actions) {
        JMenu menu;
        ActionMap actionMap;

        menu = new JMenu(getResourceMap().getString(name + ".text"));
        actionMap = getContext().getActionMap(this);
        for (String action : actions) {
            menu.add(actionMap.get(action));
        }
        return menu;
    }

    /**
     * Sets the progress bar, 0 to 255
     * @param progress The number of pages done
     */
    public void setProgress(int progress) {
        progressBar.setValue(progress);
    }

    /**
     * Puts a message from the view's resources in the status bar
     * @param key Resource name of the message
     * @param args Values for the message's format
     */
    void tell(String key, Object... args) {
        statusMessageLabel.setText(getResourceMap().getString(key, args));
    }

    /**
     * @return The page number shown
     */
    int page() {
        return (Integer)pageSpinner.getValue();
    }

    /**
     * Shows the current page's fields and steps, or nothing while no file is valid
     */
    void showPage() {
        boolean valid;

        // pageList is read only while the file is valid; otherwise the fields are disabled and
        // emptied.
        valid = app.mtnfile.isValid;
        nameField.setEnabled(valid);
        nextField.setEnabled(valid);
        exitField.setEnabled(valid);
        nameField.setText(valid ? app.mtnfile.pageList[page()].name : "");
        nextField.setText(valid ? Integer.toString(app.mtnfile.pageList[page()].next) : "");
        exitField.setText(valid ? Integer.toString(app.mtnfile.pageList[page()].exit) : "");
        // Makes the table ask getRowCount again, so the row count follows the page shown.
        stepModel.fireTableDataChanged();
    }

    /**
     * Asks before a changed motion file is discarded
     * @return True if there are no changes or they may be discarded
     */
    boolean discard() {
        // The dialog shows only when there are changes; the answer is taken only as YES or
        // anything else.
        return !app.mtnfile.isDirty || JOptionPane.showConfirmDialog(getFrame(),
                getResourceMap().getString("discard.message"), getResourceMap().getString("discard.title"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * Asks for a file with the view's file chooser
     * @param save True for a save dialog
     * @return The chosen file, or null if none was chosen
     */
    File chooseFile(boolean save) {
        int choice;

        choice = save ? chooser.showSaveDialog(getFrame()) : chooser.showOpenDialog(getFrame());
        return choice == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * File > New: starts an empty motion file
     */
    @Action
    public void newFile() {
        if (discard()) {
            app.mtnfile.newFile();
            // With no name, Save goes through Save As and asks for one.
            app.mtnfile.filename = null;
            app.mtnfile.isDirty = false;
            showPage();
        }
    }

    /**
     * File > Open: reads a chosen .mtn file in the background
     */
    @Action
    public Task openFile() {
        File file;

        if (!discard()) return null;
        file = chooseFile(false);
        if (file == null) return null;
        // Set before the task starts, since the task reads this name and its status message shows
        // it; a failed open leaves the name in place.
        app.mtnfile.filename = file.getPath();
        return new FileTask("open");
    }

    /**
     * File > Save: writes the file under its name, asking for one when there is none
     */
    @Action
    public Task saveFile() {
        if (!app.mtnfile.isValid) {
            tell("noFile");
            return null;
        }
        // A file never saved has no name, so Save asks for one.
        if (app.mtnfile.filename == null) return saveFileAs();
        return new FileTask("save");
    }

    /**
     * File > Save As: writes the file under a chosen name
     */
    @Action
    public Task saveFileAs() {
        File file;

        if (!app.mtnfile.isValid) {
            tell("noFile");
            return null;
        }
        file = chooseFile(true);
        if (file == null) return null;
        app.mtnfile.filename = file.getPath();
        return new FileTask("save");
    }

    /**
     * File > Close: drops the motion file
     */
    @Action
    public void closeFile() {
        if (discard()) {
            app.mtnfile.deleteFile();
            app.mtnfile.isDirty = false;
            showPage();
        }
    }

    /**
     * Reads a position file and writes record i to step i of the current page, each step's time
     * being the seconds since the record before
     */
    @Action
    public void importPositions() {
        File file;
        PositionData data;
        int i, last, now;

        if (!app.mtnfile.isValid) {
            tell("noFile");
            return;
        }
        file = chooseFile(false);
        if (file == null) return;
        // Each import replaces the previous PositionFile.
        app.stepfile = new PositionFile();
        app.stepfile.filename = file.getPath();
        if (!app.stepfile.readFile()) {
            tell("importPositions.failed", app.stepfile.filename);
            return;
        }
        // Times are in milliseconds, and the first gap is measured from zero. Records "3 250" and
        // "4 0" give 3250 then 4000 ms, so step 0 gets 3.25 s and step 1 gets 0.75 s, both with
        // pause 0.
        last = 0;
        for (i=0; i<app.stepfile.positions.size(); i++){
            data = app.stepfile.positions.get(i);
            // Secs * 1000 stays within int only for Secs up to 2147483.
            now = data.Secs * 1000 + data.Mills;
            app.mtnfile.setPage(page(), i, (now - last) / 1000f, 0f, data);
            last = now;
        }
        showPage();
        tell("importPositions.done", app.stepfile.positions.size());
    }

    /**
     * Enter in the name field: sets the page name
     */
    @Action
    public void pageName() {
        app.mtnfile.pageName(page(), nameField.getText());
    }

    /**
     * Enter in the next field: sets the page to continue to
     */
    @Action
    public void pageNext() {
        // A field that is not a number leaves the page as it was and only tells the status bar.
        try {
            app.mtnfile.pageNext(page(), Integer.parseInt(nextField.getText()));
        } catch (NumberFormatException ex) {
            tell("notNumber");
        }
    }

    /**
     * Enter in the exit field: sets the page to continue to on exit
     */
    @Action
    public void pageExit() {
        try {
            app.mtnfile.pageExit(page(), Integer.parseInt(exitField.getText()));
        } catch (NumberFormatException ex) {
            tell("notNumber");
        }
    }

    /**
     * Edit > Cut Step: moves the selected step onto the clipboard
     */
    @Action
    public void cutStep() {
        int row;

        // -1 when no row is selected.
        row = stepTable.getSelectedRow();
        if (row >= 0) {
            // The step removed from the page is what goes on the clipboard; showPage then drops
            // its row from the table.
            app.clip.setContents(new StepSelection(app.mtnfile.deleteStep(page(), row)), null);
            showPage();
        }
    }

    /**
     * Edit > Copy Step: puts the selected step on the clipboard
     */
    @Action
    public void copyStep() {
        int row;

        row = stepTable.getSelectedRow();
        if (row >= 0) {
            // StepSelection hands back this same step object; pasteStep copies it so each paste is
            // a separate step.
            app.clip.setContents(new StepSelection(app.mtnfile.getStep(page(), row)), null);
        }
    }

    /**
     * Inserts a copy of the clipboard's step before the selected row, or at the end of the page
     */
    @Action
    public void pasteStep() {
        MtnStep step;
        MtnStep copy;
        int row;

        // Checked before getData so that a clipboard without a step does nothing.
        if (!app.mtnfile.isValid || !app.clip.isDataFlavorAvailable(app.stepflavor)) return;
        try {
            step = (MtnStep)app.clip.getData(app.stepflavor);
            // A fresh step for every paste, so pasting twice gives two independent steps.
            copy = new MtnStep();
            System.arraycopy(step.goal, 0, copy.goal, 0, 26);
            copy.time = step.time;
            copy.pause = step.pause;
            row = stepTable.getSelectedRow();
            // With no selection, the row is the page's step count, so the copy goes at the end.
            if (row < 0) row = app.mtnfile.pageList[page()].step;
            // False when the page has no room, as with a page of 7 steps.
            if (app.mtnfile.addStep(page(), row, copy)) {
                showPage();
            } else {
                tell("pageFull");
            }
        } catch (UnsupportedFlavorException ex) {
            Logger.getLogger(SydeZaView.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SydeZaView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Robot > Connect Serial: asks for the port name and speed, then connects over serial
     */
    @Action
    public void connectSerial() {
        String name;
        String speed;

        name = JOptionPane.showInputDialog(getFrame(), getResourceMap().getString("portName"));
        if (name == null) return;
        // 57600 is the speed offered in the dialog.
        speed = JOptionPane.showInputDialog(getFrame(), getResourceMap().getString("portSpeed"), "57600");
        if (speed == null) return;
        try {
            tell(app.SerialConnect(getFrame(), name, Integer.parseInt(speed)) ? "connected" : "notConnected");
        } catch (NumberFormatException ex) {
            tell("notNumber");
        }
    }

    /**
     * Robot > Connect TCP: asks for the host and port, kept for next time, then connects over TCP
     */
    @Action
    public void connectTCP() {
        String host;
        String port;

        host = JOptionPane.showInputDialog(getFrame(), getResourceMap().getString("hostName"), app.hostname);
        if (host == null) return;
        port = JOptionPane.showInputDialog(getFrame(), getResourceMap().getString("hostPort"), app.port);
        if (port == null) return;
        // Kept before the empty check and the parse, so the next dialog offers these even when
        // connecting fails.
        app.hostname = host;
        app.port = port;
        if (host.isEmpty()) {
            tell("noHost");
            return;
        }
        try {
            tell(app.TCPConnect(getFrame(), host, Integer.parseInt(port)) ? "connected" : "notConnected");
        } catch (NumberFormatException ex) {
            tell("notNumber");
        }
    }

    /**
     * Robot > Disconnect: closes the link to the board
     */
    @Action
    public void disconnect() {
        // True from Disconnect means the link is down, so the status says not connected.
        tell(app.Disconnect() ? "notConnected" : "disconnect.failed");
    }

    /**
     * Robot > Upload: replaces the motion in memory with the board's, in the background
     */
    @Action
    public Task upload() {
        // Checked before discard, so nothing asks about changes when no board is connected.
        if (!app.connected) {
            tell("notConnected");
            return null;
        }
        // Upload replaces the motion in memory, so unsaved changes are confirmed first.
        if (!discard()) return null;
        return new FileTask("upload");
    }

    /**
     * Robot > Download: sends the motion file to the board, in the background
     */
    @Action
    public Task download() {
        if (!app.connected) {
            tell("notConnected");
            return null;
        }
        if (!app.mtnfile.isValid) {
            tell("noFile");
            return null;
        }
        return new FileTask("download");
    }

    /**
     * Table of the current page's steps: Pause, Time, then the 26 goals; Pause and Time are
     * editable
     */
    private class StepTableModel extends AbstractTableModel {
        public int getRowCount() {
            // One row per step of the page shown; none while no file is valid.
            return app.mtnfile.isValid ? app.mtnfile.pageList[page()].step : 0;
        }

        public int getColumnCount() {
            // Pause, Time and the 26 goals.
            return 28;
        }

        @Override
        public String getColumnName(int column) {
            // Goal columns are headed 0 to 25, the goal index.
            return column < 2 ? getResourceMap().getString("stepTable.column" + column) : Integer.toString(column - 2);
        }

        @Override
        public Class getColumnClass(int column) {
            // Float for Pause and Time, so their editor gives back the Float that setValueAt casts
            // to.
            return column < 2 ? Float.class : Integer.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column < 2;
        }

        public Object getValueAt(int row, int column) {
            MtnStep step;

            step = app.mtnfile.getStep(page(), row);
            if (column == 0) return step.pause;
            if (column == 1) return step.time;
            return step.goal[column - 2];
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Only columns 0 and 1 are editable, so anything else here is Time.
            if (column == 0) {
                app.mtnfile.stepPause(page(), row, (Float)value);
            } else {
                app.mtnfile.stepTime(page(), row, (Float)value);
            }
        }
    }

    /**
     * Carries one step on the application's private clipboard, under its stepflavor
     */
    private class StepSelection implements Transferable {
        private MtnStep step;

        StepSelection(MtnStep step) {
            this.step = step;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {app.stepflavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return app.stepflavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            // Only the step flavor is accepted.
            if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
            return step;
        }
    }

    /**
     * Runs a job on the motion file in the background, so that the progress bar moves, then tells
     * its result: "open" reads the file, "save" writes it, "upload" takes the board's motion and
     * "download" sends the file to the board
     */
    private class FileTask extends Task<Boolean, Void> {
        private String job;

        FileTask(String job) {
            super(SydeZaView.this.getApplication());
            this.job = job;
        }

        @Override
        protected Boolean doInBackground() {
            if (job.equals("open")) {
                app.mtnfile.readFile(app);
                return app.mtnfile.isValid;
            }
            if (job.equals("upload")) return app.mtnfile.uploadFile(app);
            if (job.equals("download")) return app.mtnfile.downloadFile(app);
            return app.mtnfile.saveFile(app);
        }

        @Override
        protected void succeeded(Boolean done) {
            // After a failed open or upload, deleteFile drops whatever was read. Either way the
            // motion matches its source, so it is not dirty.
            if (job.equals("open") || job.equals("upload")) {
                if (!done) app.mtnfile.deleteFile();
                app.mtnfile.isDirty = false;
                showPage();
            }
            // The key is the job plus ".done" or ".failed", such as "open.done", with the file
            // name as its argument.
            tell(job + (done ? ".done" : ".failed"), app.mtnfile.filename);
        }
    }
}
