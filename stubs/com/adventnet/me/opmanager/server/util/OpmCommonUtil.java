// Stand-in for the product server's common utility: isResourceLocalHost, deleteDirectory and
// isFIPSModeEnabled (from the system property fips.enabled).
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class OpmCommonUtil {

    /** True when the name resolves to a loopback address or to an address of this machine. */
    public static boolean isResourceLocalHost(String hostName) {
        try {
            for (InetAddress address : InetAddress.getAllByName(hostName)) {
                if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // a name that does not resolve is not this machine
        }
        return false;
    }

    public static boolean deleteDirectory(String path) {
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child.getPath());
            }
        }
        return new File(path).delete();
    }

    public static boolean isFIPSModeEnabled() {
        return Boolean.getBoolean("fips.enabled");
    }
}
