// Stand-in for the product's PureUtils: rootDir is the product home, the working directory.
package com.adventnet.nms.util;

public class PureUtils {

    public static String rootDir = ".";
}
