// Stand-in for the product's file constants: paths under the product home (the working directory).
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    public static final String CONF_DIR = "conf" + File.separator;
    public static final String DATABASE_SCHEMA_CONF = CONF_DIR + "DatabaseSchema.conf";
    public static final String WRAPPER_CONF_FILE_NAME = "wrapper.conf";
    public static final String ABOUT_PROPERTIES = "html" + File.separator + "About.properties";
    public static final String NCM_DYNAMIC_DT_FILE = CONF_DIR + "NCM" + File.separator + "NCMdynamicDTSchema.xml";
}
