// Stand-in for the product server's licensing: always answers the free edition.
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil {

    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    public String getLicenseTypeString() {
        return "Free";
    }
}
