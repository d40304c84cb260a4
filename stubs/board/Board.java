/*
 * Stand-in for the robot's controller board: it answers the commands that Motion Edit sends,
 * as a DARwIn board over TCP or as a CM-510 board over serial (one end of a socat pty pair),
 * and keeps the motion memory that they upload and download. It moves no servos.
 */
package board;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The board's motion memory, and the commands that read and write it
 */
public class Board {
    /**
     * 255 pages of 8 blocks of 64 bytes, zero at start
     */
    byte[] memory = new byte[130560];
    boolean serial;

    /**
     * Starts the board: "tcp PORT" listens on the port, "serial PATH" answers on the device
     */
    public static void main(String[] args) throws IOException {
        Board board;
        ServerSocket server;
        Socket socket;

        board = new Board();
        board.serial = args[0].equals("serial");
        if (board.serial) {
            board.serve(new FileInputStream(args[1]), new FileOutputStream(args[1]));
            return;
        }
        server = new ServerSocket(Integer.parseInt(args[1]));
        while (true) {
            socket = server.accept();
            board.serve(socket.getInputStream(), socket.getOutputStream());
            socket.close();
        }
    }

    /**
     * Answers commands until the link ends, or until "exit" on TCP
     */
    void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream din;
        String command;
        int b;

        din = new DataInputStream(in);
        command = "";
        while ((b = din.read()) != -1) {
            command += (char)b;
            if (command.equals("v")) {
                reply(out, serial ? "\r\n\n {[CM-510:stand-in]}\r\n" : "{[DARwIn:stand-in]}\n");
            } else if (command.equals("E")) {
                reply(out, serial ? "\r\n{[ME]} " : "{[ME]}\n");
            } else if (command.equals("upload 512 130560") || command.equals("upload 123392 130560\n")) {
                if (serial) reply(out, String.format("%-30s\r\n", command.trim()));
                out.write(memory);
                reply(out, serial ? "\r\n\n{[ME]} " : "{[ME]}\n");
            } else if (command.equals("Download\n")) {
                reply(out, "Download\r\nLoad motion - ");
            } else if (command.equals("ld 512 130560") || command.equals("ld 1e200\n")) {
                reply(out, serial ? "\r\nReady.." : "{[READY]}\n");
                din.readFully(memory);
            } else if (command.equals("exit\n") && !serial) {
                return;
            } else if (!command.endsWith("\n")) {
                continue;
            }
            command = "";
        }
    }

    /**
     * Sends a reply
     */
    void reply(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("ISO-8859-1"));
        out.flush();
    }
}
