/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves:
 * thrown when no port of the given name exists.
 */
package javax.comm;

/**
 * Thrown by CommPortIdentifier.getPortIdentifier for a port that does not exist.
 */
public class NoSuchPortException extends Exception {
}
