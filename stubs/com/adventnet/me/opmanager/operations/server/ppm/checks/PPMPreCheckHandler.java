// Stand-in for the upgrade (PPM) screen of the product server: prints the progress it is given.
package com.adventnet.me.opmanager.operations.server.ppm.checks;

public class PPMPreCheckHandler {

    private static final PPMPreCheckHandler INSTANCE = new PPMPreCheckHandler();

    public static PPMPreCheckHandler getInstance() {
        return INSTANCE;
    }

    public void showProgress(String title, String message, int percentage) {
        System.out.println(title + " " + message + " " + percentage + "%");
    }
}
