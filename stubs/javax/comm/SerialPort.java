/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves.
 * It hands the work on to jSerialComm.
 */
package javax.comm;

/**
 * An open serial port.
 */
public class SerialPort extends CommPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        super(port);
    }

    /**
     * Sets the line's speed and framing.
     * @param baud Speed in bits per second
     * @param data Data bits
     * @param stop Stop bits
     * @param parity Parity
     * @throws UnsupportedCommOperationException when the port refuses them
     */
    public void setSerialPortParams(int baud, int data, int stop, int parity)
            throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baud, data, stop, parity)) {
            throw new UnsupportedCommOperationException();
        }
    }
}
