/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves:
 * thrown when a port cannot be opened.
 */
package javax.comm;

/**
 * Thrown by CommPortIdentifier.open when the port cannot be opened.
 */
public class PortInUseException extends Exception {
}
