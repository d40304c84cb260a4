/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves.
 * It hands the work on to jSerialComm.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * Names a serial port and opens it.
 */
public class CommPortIdentifier {
    private com.fazecast.jSerialComm.SerialPort port;

    private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    /**
     * Finds the port of the given name, a device path such as /dev/ttyUSB0.
     * @param name The port name
     * @return The port's identifier
     * @throws NoSuchPortException when no such port exists
     */
    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        try {
            return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(name));
        } catch (SerialPortInvalidPortException ex) {
            throw new NoSuchPortException();
        }
    }

    /**
     * Opens the port.
     * @param owner Name of the program opening it, not used
     * @param timeout Time to wait for another owner, not used
     * @return The open port
     * @throws PortInUseException when the port cannot be opened
     */
    public CommPort open(String owner, int timeout) throws PortInUseException {
        // Any open failure throws this; javax.comm does only for a port already owned.
        if (!port.openPort()) {
            throw new PortInUseException();
        }
        return new SerialPort(port);
    }
}
