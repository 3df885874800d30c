/*
 * Carries only a message and is checked, so callers must catch or declare it.
 */
package brisato.ccid;

/**
 * Thrown when a card reader can't be set up
 */
public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }
}
