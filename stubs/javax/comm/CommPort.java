/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves.
 * It hands the work on to jSerialComm.
 */
package javax.comm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open communications port.
 */
public class CommPort {
    com.fazecast.jSerialComm.SerialPort port;

    CommPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    /**
     * Sets how long a read waits for data; a read that times out returns -1.
     * @param time Timeout in milliseconds
     * @throws UnsupportedCommOperationException when the port refuses it
     */
    public void enableReceiveTimeout(int time) throws UnsupportedCommOperationException {
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, time, 0)) {
            throw new UnsupportedCommOperationException();
        }
    }

    /**
     * @return The stream of bytes received, giving -1 when a read times out
     */
    public InputStream getInputStream() {
        return new FilterInputStream(port.getInputStreamWithSuppressedTimeoutExceptions()) {
            /**
             * jSerialComm gives 0 bytes on a timeout, which would keep readFully waiting forever
             */
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n;

                n = super.read(b, off, len);
                return (n == 0 && len > 0) ? -1 : n;
            }
        };
    }

    /**
     * @return The stream of bytes to send
     */
    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    /**
     * Closes the port.
     */
    public void close() {
        port.closePort();
    }
}
