// Stand-in for the product updater: getProductStat answers from the system property of that name.
package com.adventnet.tools.update.installer;

public class UpdateManager {

    public static String getProductStat(String name) {
        return System.getProperty(name);
    }
}
