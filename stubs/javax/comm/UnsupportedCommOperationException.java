/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves:
 * thrown when the port refuses a setting.
 */
package javax.comm;

/**
 * Thrown when the port refuses a timeout or its line settings.
 */
public class UnsupportedCommOperationException extends Exception {
}
