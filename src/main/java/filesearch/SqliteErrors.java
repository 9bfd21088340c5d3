/*
 * Classifies exceptions as invalid-column errors by their message text. Only an
 * IllegalArgumentException with a non-empty message can match. The check ignores case, and null
 * gives false.
 */
package filesearch;

import org.test.flashtest.util.StringUtil;

public abstract class SqliteErrors {
    public static boolean isInvalidColumnError(Exception e) {
        boolean result = false;
        if (e != null) {
            String emsg = null;
            if (e instanceof IllegalArgumentException) {
                emsg = e.getMessage();
                if (StringUtil.isNotEmpty(emsg)) {
                    emsg = emsg.toLowerCase();
                    if (emsg.contains("invalid") && emsg.contains("column")) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Also needs the word data. For example, Invalid column data1 matches both methods, while
     * Invalid column _id matches only isInvalidColumnError.
     */
    public static boolean isInvalidDataColumnError(Exception e) {
        boolean result = false;
        if (e != null) {
            String emsg = null;
            if (e instanceof IllegalArgumentException) {
                emsg = e.getMessage();
                if (StringUtil.isNotEmpty(emsg)) {
                    emsg = emsg.toLowerCase();
                    if (emsg.contains("invalid") && emsg.contains("column")) {
                        if (emsg.contains("data")) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

}
