// Stand-in of the platform's base runtime exception: carries an ErrorCode; its message is the code's message formatted with the arguments.
package kd.bos.exception;

import java.util.Locale;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    static String message(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String msg = errorCode.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        boolean indexed = false;
        for (int i = 0; i < args.length; i++) {
            String token = "{" + i + "}";
            if (msg.contains(token)) {
                msg = msg.replace(token, String.valueOf(args[i]));
                indexed = true;
            }
        }
        if (!indexed && msg.contains("%")) {
            try {
                msg = String.format(Locale.ROOT, msg, args);
            } catch (java.util.IllegalFormatException e) {
                // keep the text
            }
        }
        return msg;
    }
}
