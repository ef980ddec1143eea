/*
 * Replaces every occurrence of a token in a string and returns the result; a null string gives an
 * empty string.
 */
package com.renmeno.location;

public final class StringUtils {

    public static String replaceAll(String str, String token, String newToken) {
        if (str == null) {
            return "";
        }
        StringBuffer tmp = new StringBuffer();
        int pos = 0;
        while (true) {
            int i = str.indexOf(token, pos);
            if (i == -1) {
                return str;
            } else {
                tmp.append(str.substring(0, i)).append(newToken);
                tmp.append(str.substring(i + token.length()));
                str = (tmp.toString());
                tmp.delete(0, tmp.length());
                // The search resumes after the inserted text, so replaceAll("a-b", "-", "--")
                // gives "a--b" instead of matching its own output again.
                pos = i + newToken.length();
            }
        }
    }
}
