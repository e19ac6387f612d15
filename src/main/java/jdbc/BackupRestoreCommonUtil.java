package jdbc;

import com.adventnet.nms.util.FileConstants;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * What backup and restore share: the product settings, the database connection, the product files to
 * back up, and zipping.
 */
public class BackupRestoreCommonUtil {

    private static final BackupRestoreCommonUtil INSTANCE = new BackupRestoreCommonUtil();
    /** The product settings: server role, web server, sequence start value, migration and upgrade states. */
    private static final String PRODUCT_SETTINGS = FileConstants.CONF_DIR + "OpManager" + File.separator + "product.properties";
    private static final String TRAY_ICON = "bin" + File.separator + "TrayIcon.exe";

    public static BackupRestoreCommonUtil getInstance() {
        return INSTANCE;
    }

    Properties getProductSettings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(PRODUCT_SETTINGS)) {
            settings.load(in);
        }
        return settings;
    }

    public boolean isPGMigrationCompleted() throws IOException {
        return Boolean.parseBoolean(getProductSettings().getProperty("pgMigrationCompleted", "true"));
    }

    public String getServerRole() throws IOException {
        return getProductSettings().getProperty("serverRole");
    }

    public String getWebServer() throws IOException {
        return getProductSettings().getProperty("webServer");
    }

    /** The start value of the product's sequence generator, -1 when none is set. */
    public long getSeqGenStartValue() throws IOException {
        return Long.parseLong(getProductSettings().getProperty("seqGenStartValue", "-1"));
    }

    /** Opens the database of dbProps; a domainName signs in to MS SQL Server with that Windows domain. */
    public Connection getConnection(Properties dbProps) throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", dbProps.getProperty("username"));
        info.setProperty("password", dbProps.getProperty("password", ""));
        String domainName = dbProps.getProperty("domainName");
        if (domainName != null && !domainName.isEmpty()) {
            info.setProperty("domain", domainName);
            info.setProperty("integratedSecurity", "true");
            info.setProperty("authenticationScheme", "NTLM");
        }
        return DriverManager.getConnection(dbProps.getProperty("url"), info);
    }

    /** The product files that a backup holds, relative to the product home. */
    public List<String> getBackupFiles() {
        return new ArrayList<>(List.of(FileConstants.CONF_DIR + "BackUp.conf", FileConstants.DATABASE_SCHEMA_CONF));
    }

    /** The files of the network configuration manager, relative to the product home. */
    public List<String> getNCMFiles() {
        return new ArrayList<>(List.of(FileConstants.CONF_DIR + "NCM"));
    }

    /** Names left out when the product's conf folder is zipped: its scratch folder. */
    public List<String> getExcludeFileListForConfDir() {
        return List.of("tmp");
    }

    public void copyProbeTrayIconToBackupDir(String backupDirPath) throws IOException {
        BackupDBUtil.getInstance().copyFile(TRAY_ICON, backupDirPath + File.separator + TRAY_ICON);
    }

    /**
     * Adds paths to zip, a new one when replace is set. A relative path keeps its place under baseDir in
     * the zip, an absolute one is stored under its own name; folders go whole, less the names in
     * excludes. A password encrypts every entry with AES. Returns false when zipping fails.
     */
    public boolean zipFile(File zip, File baseDir, List<String> paths, String password, List<String> excludes, boolean replace) {
        if (replace) {
            zip.delete();
        }
        try (ZipFile zipFile = new ZipFile(zip, password == null ? null : password.toCharArray())) {
            for (String path : paths) {
                File file = new File(path).isAbsolute() ? new File(path) : new File(baseDir, path);
                ZipParameters params = new ZipParameters();
                params.setEncryptFiles(password != null);
                params.setEncryptionMethod(EncryptionMethod.AES);
                params.setExcludeFileFilter(f -> excludes != null && excludes.contains(f.getName()));
                String parent = new File(path).getParent();
                if (!new File(path).isAbsolute() && parent != null) {
                    params.setRootFolderNameInZip(parent.replace(File.separatorChar, '/'));
                }
                if (file.isDirectory()) {
                    zipFile.addFolder(file, params);
                } else {
                    zipFile.addFile(file, params);
                }
            }
            return true;
        } catch (IOException ex) {
            BackupDBUtil.getInstance().getLogger("BACKUPDB").log(Level.SEVERE, "Unable to zip " + paths + " into " + zip, ex);
            return false;
        }
    }
}
