// Stand-in for the product's NmsUtil: GetString reads the messages resource of the main code.
package com.adventnet.nms.util;

import java.util.ResourceBundle;

public class NmsUtil {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages");

    /** The text for key, or the key itself when the resource has no such key. */
    public static String GetString(String key) {
        return MESSAGES.containsKey(key) ? MESSAGES.getString(key) : key;
    }
}
