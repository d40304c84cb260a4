package sydeza;

import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JFrame;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class SydeZaApp extends SingleFrameApplication {
    MtnFile mtnfile;
    CommPort mtnport;
    Socket mtnsock;
    InputStream instream;
    OutputStream outstream;
    DataInputStream sin;
    DataOutputStream sout;
    String hostname;
    String port;
    /**
     * Set as soon as the port or socket opens, before the handshake finishes, so the connect
     * methods can close a half-open link on failure.
     */
    boolean connected = false;
    /**
     * Picks the framing in receiveData and the command forms in MtnFile: true reads until timeout,
     * false reads until newline.
     */
    boolean serial = false;
    PositionFile stepfile;
    Clipboard clip;
    DataFlavor stepflavor;
            /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        mtnfile = new MtnFile();
        // Private clipboard; steps are put on it with stepflavor rather than going through the
        // system clipboard.
        clip = new Clipboard("Motion Edit");
        stepflavor = new DataFlavor(MtnStep.class,"step_data");
        show(new SydeZaView(this));
    }

    /**
     * Window configuration hook; no additional configuration is done.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of SydeZaApp
     */
    public static SydeZaApp getApplication() {
        return Application.getInstance(SydeZaApp.class);
    }

    /**
     * Reads a reply; on serial reads until the receive timeout, otherwise until a newline.
     */
    String receiveData(){
        
        int b;
        String s = "";
        
        try {


            // A serial reply ends only when a read fails, because the loop condition stays true
            // while serial is set. On TCP it ends at the first newline.
            do {

                b=sin.readUnsignedByte();
                s += (char)b;
             
           }while (serial || !s.endsWith("\n"));
        

        } catch (IOException ex) {
            // End of stream, or a serial receive timeout that surfaces as EOFException, counts as
            // a normal end and returns what was read. Any other error returns "<error>" and drops
            // the partial text.
            if (ex.toString().endsWith("EOFException")) return s;
            Logger.getLogger(SydeZaApp.class.getName()).log(Level.SEVERE, null, ex);
            s="<error>";
        }
        return s;
    }

    /**
     * Opens the named serial port at the given speed with 8 data bits, 1 stop bit and no parity,
     * then runs the 'v'/'E' handshake. Returns true only if both replies match; otherwise the port
     * is closed and false is returned. The frame argument is not used.
     */
    public boolean SerialConnect(JFrame frame, String name, int speed) {
        CommPortIdentifier cid;
        String r;
        SerialPort sport;

        try {
            cid = CommPortIdentifier.getPortIdentifier(name);
            // Waits up to 10 s for another owner to release the port.
            mtnport = cid.open("Motion Edit", 10000);
            connected=true;
            serial = true;
            // Without a receive timeout, the serial branch of receiveData would block forever,
            // since it stops only when a read fails.
            mtnport.enableReceiveTimeout(1000);
            sport = (SerialPort)mtnport;
            sport.setSerialPortParams(speed, SerialPort.DATABITS_8,
                                            SerialPort.STOPBITS_1,
                                            SerialPort.PARITY_NONE);

            instream = mtnport.getInputStream();
            sin = new DataInputStream(instream);
            outstream = mtnport.getOutputStream();
            sout = new DataOutputStream(new BufferedOutputStream(outstream));
            // flush out serial input
            while (sin.available() > 0){
                sin.readByte();
            }
            // send version request as wake-up
            sout.writeByte('v');
            sout.flush();
            r = receiveData();
            // Each serial reply runs until the 1 s timeout, so this prefix check is made against
            // everything the board sent in that window.
            if (r.startsWith("\r\n\n {[CM-510:")){
                sout.writeByte('E');
                sout.flush();
                // use a longer timeout for this reply
                mtnport.enableReceiveTimeout(2000);
                r = receiveData();
                // Goes back to the 1 s timeout so that later replies are not slowed down.
                mtnport.enableReceiveTimeout(1000);
                if (r.endsWith("{[ME]} ")) return true;
            }
         } catch (UnsupportedCommOperationException ex) {
            Logger.getLogger(SydeZaApp.class.getName()).log(Level.SEVERE, null, ex);
        } catch (PortInUseException ex) {
            Logger.getLogger(SydeZaApp.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchPortException ex) {
             Logger.getLogger(SydeZaApp.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SydeZaApp.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (connected) {
            mtnport.close();
            connected = false;
        }
        return false;
    }

    /**
     * TCP form of SerialConnect. Replies are newline-terminated, so each receiveData call returns
     * one line. Also false and closed on any failed step; the frame argument is not used.
     */
    public boolean TCPConnect(JFrame frame, String host, int port) {
        String r;

        try {
            // Connect to specified Host & Port
            mtnsock = new Socket(host, port);
            connected = true;
            serial = false;
            // Setup the sockets input/output streams
            instream = mtnsock.getInputStream();
            sin = new DataInputStream(instream);
            outstream = mtnsock.getOutputStream();
            sout=new DataOutputStream(new BufferedOutputStream(outstream));
            // send version request as wake-up
            sout.writeByte('v');
            sout.flush();
            r = receiveData();
            if (r.startsWith("{[DARwIn:")){
                sout.writeByte('E');
                sout.flush();
                r = receiveData();
                // Unlike the serial reply, this one ends in a newline, because the TCP reply is
                // cut at the newline.
                if (r.endsWith("{[ME]}\n")) return true;
            }
         } catch (IOException ex) {
             Logger.getLogger(SydeZaApp.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (connected) {
            try {
                mtnsock.close();
                connected = false;
            } catch (IOException ex) {
                Logger.getLogger(SydeZaApp.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    /**
     * Sends "exit" to the board, then closes whichever link is open. Returns true if nothing was
     * connected; returns false and stays marked connected if the close fails. A failed "exit", as
     * on a link that the board has dropped, is logged and the link is closed all the same.
     */
    public boolean Disconnect() {
        if (!connected) return true;
        try {
            sout.writeBytes("exit\n");
            sout.flush();
        } catch (IOException ex) {
            Logger.getLogger(SydeZaApp.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            if (serial){
                mtnport.close();
            } else {
                mtnsock.close();
            }
            connected = false;
            return true;
        } catch (IOException ex) {
            Logger.getLogger(SydeZaApp.class.getName()).log(Level.SEVERE, null, ex);
        }
         return false;
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(SydeZaApp.class, args);
    }
}
