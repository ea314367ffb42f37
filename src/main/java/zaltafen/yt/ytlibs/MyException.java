package zaltafen.yt.ytlibs;

import java.util.Locale;

/**
 * Checked exception for communication failures (serial port, board replies). Its message is what
 * the user is shown.
 */
public class MyException extends Exception {

    public MyException(String message) {
        super(message);
    }

    /**
     * Builds a short location tag from one stack frame, e.g. "Y15RS232.read(L:120)", so that the
     * place of a failure travels with the message that is shown or logged.
     */
    public static String generateTag(StackTraceElement caller) {
        if (caller == null) {
            return "";
        }
        String className = caller.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return String.format(Locale.US, "%s.%s(L:%d)", className, caller.getMethodName(),
                caller.getLineNumber());
    }
}
