// Stand-in of the platform's resource manager: returns the given text, formatted with its arguments ({0} style and %s style).
package kd.bos.dataentity.resource;

import java.util.Locale;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String s = text;
        boolean indexed = false;
        for (int i = 0; i < args.length; i++) {
            String token = "{" + i + "}";
            if (s.contains(token)) {
                s = s.replace(token, String.valueOf(args[i]));
                indexed = true;
            }
        }
        if (!indexed && s.contains("%")) {
            try {
                s = String.format(Locale.ROOT, s, args);
            } catch (java.util.IllegalFormatException e) {
                // not a format string: keep the text
            }
        }
        return s;
    }
}
