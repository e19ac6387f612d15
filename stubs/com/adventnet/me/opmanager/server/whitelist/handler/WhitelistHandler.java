// Stand-in for the web server's download whitelist: records the file in memory and says true.
package com.adventnet.me.opmanager.server.whitelist.handler;

import java.util.LinkedHashMap;
import java.util.Map;

public class WhitelistHandler {

    private static final WhitelistHandler INSTANCE = new WhitelistHandler();
    private final Map<String, String> whitelistedFiles = new LinkedHashMap<>();

    public static WhitelistHandler getInstance() {
        return INSTANCE;
    }

    public synchronized boolean addNewWhitelistedFile(String filePath, String owner, String description) {
        whitelistedFiles.put(filePath, description);
        return true;
    }
}
