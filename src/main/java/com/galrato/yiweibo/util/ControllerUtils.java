/*
 * Pulls the numeric error_code out of Weibo API error text with a regex, so callers can branch on
 * the code without parsing the whole message as JSON.
 */
package com.galrato.yiweibo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControllerUtils {

    /**
     * Allows spaces around the colon and an optional quote before the digits. It caps the code at
     * 9 digits, so parseInt never overflows (999,999,999 is below 2,147,483,647).
     */
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("\"error_code\"\\s*:\\s*\"?(\\d{1,9})");

    /**
     * Reads error_code from an API error message such as
     * {"error":"...","error_code":20704,"request":"/favorites/create"}, which may follow other text.
     * Returns 0 when there is none (not ControllerBaseRequestListener.IO_ERROR_CODE).
     */
    public static int parseErrorCode(String message) {
        if (message != null) {
            Matcher matcher = ERROR_CODE_PATTERN.matcher(message);
            // find() takes the first match anywhere, e.g. "... \"error_code\": \"21327\"" gives
            // 21327.
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        return 0;
    }
}
