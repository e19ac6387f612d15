// Stand-in for the product server's failover (FOS) cluster: answers from the system properties
// fos.enabled, fos.sharedFolderMigrationCompleted and fos.sharedFolder; absent means no failover.
package com.adventnet.me.itom.framework.fos;

public class ITOMFosUtil {

    private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

    public static ITOMFosUtil getInstance() {
        return INSTANCE;
    }

    public boolean isMickeyFosEnabled() {
        return Boolean.getBoolean("fos.enabled");
    }

    public boolean isSharedFolderMigrationCompleted() {
        return Boolean.getBoolean("fos.sharedFolderMigrationCompleted");
    }

    public String getSharedFolder() {
        return System.getProperty("fos.sharedFolder");
    }
}
