/*
 * Checks the Robot menu jobs against a Board program run in this JVM, over TCP on a free local
 * port and over serial through a socat pty pair. The program is the one MotionFileTest launches,
 * and each test connects, downloads a motion built by makeMotion, uploads it back and compares the
 * pages, or checks that a connect or a silent board gives failures. Jobs run either as view
 * actions, awaited by polling the status bar, or by calling MtnFile's downloadFile and uploadFile
 * directly.
 */
package sydeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import board.Board;

/**
 * The robot link jobs, through the running program and the board stand-in
 */
public class RobotLinkTest {
    static SydeZaApp app;
    static SydeZaView view;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void launch() throws Exception {
        // Reuses the shared launch, so one program instance serves both test classes.
        MotionFileTest.launch();
        app = MotionFileTest.app;
        view = MotionFileTest.view;
    }

    /**
     * @return A port on this machine where nothing listens
     */
    static int freePort() throws IOException {
        // Binding port 0 lets the system pick an unused port, and closing the socket frees it for
        // the board.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * @return True once something listens on the port
     */
    static boolean listens(int port) {
        // A connection is accepted only once the board's server socket listens.
        try (Socket probe = new Socket("localhost", port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Runs the board stand-in in this JVM until its link ends
     */
    static void startBoard(String... args) {
        Thread thread;

        thread = new Thread(() -> {
            try {
                Board.main(args);
            } catch (IOException ex) {
                // the link ended
            }
        });
        // A daemon thread does not keep the JVM alive if the board never returns.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts socat with a pty pair linked at the two names, and waits for both
     */
    static Process ptyPair(File board, File robot) throws Exception {
        Process socat;

        // raw and echo=0 pass bytes through unchanged and do not echo them back, and link= puts
        // each pty end at the given path.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + board, "pty,raw,echo=0,link=" + robot).start();
        // socat creates the links after start() returns, so the connect must wait for both.
        while (!board.exists() || !robot.exists()) {
            Thread.sleep(50);
        }
        return socat;
    }

    /**
     * Makes a motion file with named pages and steps
     */
    static void makeMotion() {
        app.mtnfile.newFile();
        // Pages 1 and 254, the last of 255, both get content, so both ends of the page range
        // travel over the link.
        app.mtnfile.pageName(1, "Walk");
        app.mtnfile.pageNext(1, 2);
        app.mtnfile.pageExit(1, 3);
        app.mtnfile.stepPause(1, 1, 0.4f);
        app.mtnfile.stepTime(1, 1, 1.0f);
        app.mtnfile.getStep(1, 1).goal[5] = 1023;
        app.mtnfile.pageName(254, "Sit");
        app.mtnfile.stepTime(254, 0, 0.2f);
    }

    /**
     * Checks that the uploaded pages are the ones downloaded
     */
    static void assertSamePages(MtnPage[] sent) {
        int i, j;

        // All 255 pages are compared, each field and each step up to the sent step count.
        for (i=0; i<255; i++) {
            assertEquals(sent[i].name, app.mtnfile.pageList[i].name);
            assertEquals(sent[i].step, app.mtnfile.pageList[i].step);
            assertEquals(sent[i].next, app.mtnfile.pageList[i].next);
            assertEquals(sent[i].exit, app.mtnfile.pageList[i].exit);
            assertEquals(sent[i].schedule, app.mtnfile.pageList[i].schedule);
            for (j=0; j<sent[i].step; j++) {
                assertArrayEquals(sent[i].pose.get(j).goal, app.mtnfile.getStep(i, j).goal);
                assertEquals(sent[i].pose.get(j).pause, app.mtnfile.getStep(i, j).pause, 0f);
                assertEquals(sent[i].pose.get(j).time, app.mtnfile.getStep(i, j).time, 0f);
            }
        }
    }

    /**
     * Runs a Robot menu job and waits for the status bar to tell its end
     */
    static void actAndWait(String action, String told) throws Exception {
        int i;

        // Clearing the label first keeps a message from an earlier job from ending the wait.
        SwingUtilities.invokeAndWait(() -> view.statusMessageLabel.setText(""));
        MotionFileTest.act(action);
        // Polls at most 300 times 100 ms, about 30 seconds, since the job's Task tells its result
        // only when it ends.
        for (i=0; i<300 && view.statusMessageLabel.getText().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(told, view.statusMessageLabel.getText());
    }

    @Test
    public void tcpDownloadThenUploadGivesTheSamePages() throws Exception {
        int port;
        MtnPage[] sent;

        port = freePort();
        startBoard("tcp", Integer.toString(port));
        // The connect would fail until the board's thread has opened its port.
        while (!listens(port)) {
            Thread.sleep(50);
        }
        assertTrue(app.TCPConnect(view.getFrame(), "localhost", port));
        makeMotion();
        sent = app.mtnfile.pageList;
        actAndWait("download", "Download done");
        // Clearing the dirty flag lets the upload action skip the discard dialog, which would
        // block the event thread.
        app.mtnfile.isDirty = false;
        actAndWait("upload", "Upload done");
        assertSamePages(sent);
        assertTrue(app.Disconnect());
    }

    @Test
    public void tcpConnectWhereNothingListensFails() throws Exception {
        assertFalse(app.TCPConnect(view.getFrame(), "localhost", freePort()));
        assertFalse(app.connected);
        // The upload action checks app.connected first, so it tells notConnected without starting
        // a task.
        actAndWait("upload", "Not connected");
    }

    @Test
    public void serialDownloadUploadAndDisconnect() throws Exception {
        File board;
        File robot;
        Process socat;
        MtnPage[] sent;

        board = new File(folder.getRoot(), "board");
        robot = new File(folder.getRoot(), "robot");
        socat = ptyPair(board, robot);
        try {
            startBoard("serial", board.getPath());
            assertTrue(app.SerialConnect(view.getFrame(), robot.getPath(), 57600));
            makeMotion();
            sent = app.mtnfile.pageList;
            // Called directly, these run on the test thread with no Task and no status message.
            assertTrue(app.mtnfile.downloadFile(app));
            assertTrue(app.mtnfile.uploadFile(app));
            assertSamePages(sent);
            assertTrue(app.Disconnect());
            assertFalse(app.connected);
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void serialBoardThatDoesNotAnswerGetsNoPagesAndGivesNoFile() throws Exception {
        File board;
        File robot;
        Process socat;
        Thread thread;

        board = new File(folder.getRoot(), "board");
        robot = new File(folder.getRoot(), "robot");
        socat = ptyPair(board, robot);
        try {
            // answers the handshake, then reads all that comes and answers nothing
            thread = new Thread(() -> {
                // Opening the board end twice gives separate input and output streams on the one
                // pty.
                try (FileInputStream in = new FileInputStream(board); FileOutputStream out = new FileOutputStream(board)) {
                    in.read();
                    out.write("\r\n\n {[CM-510:test]}\r\n".getBytes());
                    in.read();
                    out.write("\r\n{[ME]} ".getBytes());
                    // Draining the input until the link closes leaves every request unanswered.
                    while (in.read() != -1) { }
                } catch (IOException ex) {
                    // the link ended
                }
            });
            thread.setDaemon(true);
            thread.start();
            assertTrue(app.SerialConnect(view.getFrame(), robot.getPath(), 57600));
            app.mtnfile.newFile();
            assertFalse(app.mtnfile.downloadFile(app));
            assertFalse(app.mtnfile.uploadFile(app));
            // A failed upload leaves no valid file in memory, although SerialConnect and
            // Disconnect still succeed.
            assertFalse(app.mtnfile.isValid);
            assertTrue(app.Disconnect());
        } finally {
            socat.destroy();
        }
    }
}
