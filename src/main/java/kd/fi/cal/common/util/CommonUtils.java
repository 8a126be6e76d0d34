package kd.fi.cal.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.db.DBRoute;

/** Small shared helpers of the cal app. */
public class CommonUtils {
    /** The exception's message and stack trace, cut to max characters. */
    public static String getLogMessage(Throwable e, int max) {
        StringWriter text = new StringWriter();
        // String.valueOf turns a null message into "null" instead of failing.
        text.append(String.valueOf(e.getMessage())).append('\n');
        e.printStackTrace(new PrintWriter(text));
        String message = text.toString();
        // max counts characters and must not be negative; e.g. max 2000 keeps the first 2000.
        return message.length() > max ? message.substring(0, max) : message;
    }

    /**
     * Route of the cal database, used for direct SQL.
     */
    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of("cal");
    }
}
