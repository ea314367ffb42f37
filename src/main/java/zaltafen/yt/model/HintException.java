package zaltafen.yt.model;

/**
 * A checked exception whose message is a hint for the user (missing input, wrong number, retry
 * later). Callers show getMessage() as it is.
 */
public class HintException extends Exception {

    public HintException(String message) {
        super(message);
    }
}
