package zaltafen.yt.util;

/**
 * A checked exception for a condition the user has to fix on site (door not closed, car not
 * stopped, value out of range). Callers show only its message; other exceptions get logged.
 */
public class UserException extends Exception {

    public UserException(String message) {
        super(message);
    }
}
