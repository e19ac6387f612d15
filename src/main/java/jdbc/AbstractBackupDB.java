/*
 * Runs one database backup and packs the result into a two-level zip. doBackup calls backupDB,
 * which loads fields from the passed Properties and checks that the database server is reachable,
 * starting a local PostgreSQL server if needed. It stops early after a failed earlier upgrade, an
 * old MSSQL migration or a pending PostgreSQL migration. It then picks the tables, hands the dump
 * to the subclass's dumpDataToFile, writes two property files, and zips files, config and RRD data
 * into an inner zip wrapped in an outer zip. The same Properties object carries state between
 * steps: each step reads keys that earlier steps put there, such as tablesList, xmlFile,
 * HAS_RRD_BACKUP and backupRestorePropFile. AnimateThread reads finishedCount to report table
 * progress.
 */
package jdbc;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.operations.server.ppm.checks.PPMPreCheckHandler;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.me.opmanager.server.tsdb.TimeSeriesDBFactory;
import com.me.opmanager.server.tsdb.TimeSeriesDBType;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.w3c.dom.Node;

/**
 * Subclasses supply only dumpDataToFile; every other step of the run is fixed here. Unchecked
 * warnings are suppressed because the table sets and lists are raw types and Properties values are
 * cast from Object.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractBackupDB {

    /**
     * Connection settings taken from the "dbProps" entry of the run properties; the keys read here
     * are dbServerName, domainName, hostName, port, url and password.
     */
    Properties dbProps;
    /**
     * Separator used to build every file path in this class, so the same code works with either
     * slash style.
     */
    char fs = File.separatorChar;
    /**
     * Upper-cased in initialize, so the exact equals checks against "POSTGRESQL" and "MSSQL" match
     * whatever case the settings use.
     */
    String dbServerName ;
    /**
     * Stays empty until something fails. The catch in backupDB only puts in the generic failure
     * text while this is still empty, so a specific message set earlier wins. Where several banner
     * lines are assigned in a row, the last assigned line is what remains.
     */
    String errMsg = "";
    String domainName = "";
    File backupDir;
    boolean isConfigAlone = false;
    /**
     * Last progress text, written by createZipFile and by AnimateThread and returned by
     * getStatusMsg.
     */
    String statusMsg = "";
    Logger logger;
    /**
     * Defaults to 10 unless the run properties carry "threads". This class only logs the value, so
     * it is there for the subclass dump step.
     */
    int no_of_threads=10;
    BackupDBUtil util = null;
    /**
     * Count of tables already handled. AnimateThread compares it with its total, and
     * createPropertyFile derives FILES_COUNT from it for PostgreSQL.
     */
    AtomicInteger finishedCount;
    private ITOMSecurityUtil securityUtil = null;
    private Connection connection;
    /**
     * False by default and set true only when the outer zip exists, so every early return and
     * every caught exception reports failure.
     */
    private boolean isBackupSuccess;
    /**
     * True only after backupDB has started the local server itself; each later exit path then
     * stops it, so a server that was already running is left alone.
     */
    private boolean stopDBServer;
    /**
     * Taken from the isPPM system property. It lowers several log levels to FINE, skips the MSSQL
     * version check, drives the progress bar in AnimateThread and adds upgrade-only entries to the
     * property files.
     */
    private boolean isUpgrade = false;
    /**
     * Working-directory root. Paths under it are kept relative when zipped, and only backups whose
     * canonical path lies under it are whitelisted.
     */
    private String rootDir=".";

    /**
     * finishedCount starts at zero for each instance, so one instance counts the tables of one run
     * only.
     */
    public AbstractBackupDB() {
        util =  BackupDBUtil.getInstance();
        securityUtil = ITOMSecurityUtil.getInstance();
        finishedCount = new AtomicInteger();
    }

    /**
     * Expects prop to hold backupDir as a File, dbProps as Properties containing dbServerName, and
     * isConfigAlone as a Boolean. A missing dbServerName or isConfigAlone throws a
     * NullPointerException through toUpperCase or unboxing, which backupDB's catch turns into a
     * failed backup.
     */
    boolean initialize(Properties prop){
        logger = util.getLogger("BACKUPDB");
        backupDir = (File)prop.get("backupDir");
        dbProps = (Properties)prop.get("dbProps");
        this.dbServerName = dbProps.getProperty("dbServerName").toUpperCase();
        if(this.dbProps.getProperty("domainName") != null) {
            this.domainName = this.dbProps.getProperty("domainName");
        }
        isConfigAlone = (Boolean)prop.get("isConfigAlone");
        // Boolean.getBoolean reads the JVM system property named isPPM, not an entry of prop; it
        // is true only when that property equals "true", ignoring case.
        isUpgrade = Boolean.getBoolean("isPPM");
        // The threads entry must be an Integer object, since it is cast and unboxed.
        if(prop.get("threads")!=null){
            this.no_of_threads = (Integer)prop.get("threads");
        }
        logger.log(Level.FINE, "no_of_threads = "+no_of_threads);

        // Written back into prop so createPropertyFile can copy it into Backuprestore.properties
        // as BACKUP_MODE.
        prop.setProperty("BACKUP_MODE", isConfigAlone ? "CONFIG_DATA" : "ALL");
        return true;
    }

    /**
     * Runs the checks and steps in a fixed order: reachability, previous upgrade, MSSQL version,
     * PostgreSQL migration, table selection, dump, property files, zips, whitelist, server stop.
     * Each refusal returns the still-false isBackupSuccess with errMsg set. Every Exception is
     * caught here, so callers see only the returned flag and errMsg, except when starting the
     * server fails and the JVM exits.
     */
    private boolean backupDB(Properties prop){
        try{
            if(!this.initialize(prop)){
                return this.isBackupSuccess;
            }

            // The host and port from dbProps decide both the reachability probe and whether a
            // server start is possible. A missing or non-numeric port throws a
            // NumberFormatException, which the outer catch handles.
            String dbHostName =  dbProps.getProperty("hostName");
            if(!util.checkConnection(dbHostName, Integer.parseInt(dbProps.getProperty("port")) )){
                // A server can only be started when it is PostgreSQL and the host resolves as
                // local. A remote or non-PostgreSQL server that does not answer ends the run with
                // the "not running" message.
                if(dbServerName.equals("POSTGRESQL") && OpmCommonUtil.isResourceLocalHost(dbHostName)){
                    try{
                        util.startDBServer(dbProps.getProperty("url"));
                    }catch(Exception ex){
                        // When the start fails, the log is saved next to the intended backup and
                        // the working backupDir is deleted before the JVM exits with status 200.
                        // The caller of doBackup therefore never gets a return value on this path.
                        try{
                            this.logger.log(Level.INFO, "Exception occurred while trying to start the database :", ex);
                            if(this.logger != null){
                                util.closeFileHandler(this.logger);
                            }
                            File logFile = (File)prop.get("logFile");
                            File backupDir = (File)prop.get("backupDir");
                            String destination = prop.getProperty("destination");

                            if(logFile != null && backupDir != null && destination != null){
                                util.copyFile(logFile.getAbsolutePath(), destination+fs+logFile.getName(), true);
                                OpmCommonUtil.deleteDirectory(backupDir.getPath());
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        System.exit(200);

                    }
                    // Set only after a successful start, so the stop calls on later paths shut
                    // down only a server this run brought up.
                    stopDBServer =  true;
                }else{
                    // The message is assigned to errMsg in the same expression that logs it, so
                    // getErrorMsg returns the formatted text with server name and host.
                    this.logger.log(Level.INFO, errMsg =  MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.dbservernotrunning"), this.dbServerName, dbHostName));
                    return this.isBackupSuccess;
                }
            }

            // errMsg ends up holding the second assigned line, the explanation, because each
            // assignment replaces the previous banner line and the closing banner is not assigned.
            if(!util.isPreviousUpgradeSuccess(this.dbProps)){
                this.logger.log(Level.INFO, errMsg = "\n***************************************************************************************************************************************************");
                this.logger.log(Level.INFO, errMsg = "The previous upgrade was not successful. Please contact support-team@vendor.example"
                        + " with the 'logs' folder in the OpManager directory for further assistance.");
                this.logger.log(Level.INFO, "****************************************************************************************************************************************************\n");

                if(this.stopDBServer) {
                    util.stopDBServer(dbServerName);
                }

                return this.isBackupSuccess;
            }

            // Compares the version recorded for the initial setup with the current one. For
            // example, initial 13 and current 15 blocks a normal backup. An initial value of 0 or
            // less, or a current value below 14, lets the backup continue.
            if(dbServerName.equals("MSSQL")){
                Long initialSQLversion = util.getInitialSQLversion(dbProps);
                Long currentVersion = util.getSQLVersion(dbProps);

                //For upgrade backup, skip SQL version check
                if(isUpgrade){
                    logger.log(Level.INFO, "AbstractBackupDB.backupDB() :: initialSQLversion :: {0} :: currentVersion :: {1}", new Object[]{initialSQLversion, currentVersion});
                    logger.log(Level.INFO, "AbstractBackupDB.backupDB() :: Skipping SQL version compatibility check for upgrade backup");
                }
                //For non-upgrade backup, use compatibility version validation
                else if( initialSQLversion > 0 && initialSQLversion < 14 && currentVersion >= 14 ){
                    this.logger.log(Level.INFO, errMsg = "\n***************************************************************************************************************************************************");
                    this.logger.log(Level.INFO, errMsg =  "* The existing setup has been migrated from SQL version 14 or lower. Please proceed with SQL backup as BackupDB.bat/sh is not supported.");
                    this.logger.log(Level.INFO, "* Please contact support-team@vendor.example for further assistance");
                    this.logger.log(Level.INFO, "****************************************************************************************************************************************************\n");
                    return this.isBackupSuccess;
                }
            }

            // Backup is not allowed while the PostgreSQL historical data migration is pending
            if( dbServerName.equals("POSTGRESQL") && !BackupRestoreCommonUtil.getInstance().isPGMigrationCompleted()){
                this.logger.log(Level.INFO, errMsg = "\n*********************************************************************************************************************************");
                this.logger.log(Level.INFO, errMsg =  "* Historical data migration is in progress. BackupDB cannot be performed now. Please try again once the migration is complete.");
                this.logger.log(Level.INFO, "* If the issue persists, please contact our support team with the necessary logs.");
                this.logger.log(Level.INFO, "*********************************************************************************************************************************\n");

                if(this.stopDBServer) {
                    util.stopDBServer(dbServerName);
                }

                return this.isBackupSuccess;
            }

            // Kept in a field so doCleanUp can close it after backupDB returns, on any path.
            this.connection  = BackupRestoreCommonUtil.getInstance().getConnection(dbProps);
            util.doInstanceTrimInStatsTable(connection, dbServerName);
            // Must run before dumpDataToFile, because it puts tablesList, dynTables, tableProps
            // and, for full backups, xmlFile into prop for the dump step to read.
            this.getAllTableNamesNew(prop, this.connection);
            // The dump step reads the password from prop, not from dbProps, so it is copied across
            // first.
            prop.setProperty("password",dbProps.getProperty("password"));
            this.dumpDataToFile(prop);
            // Recorded after the dump. In upgrade mode createPropertyFile subtracts startTime,
            // which the caller must already have put in prop, to get TIME_TAKEN.
            prop.setProperty("endTime", String.valueOf(System.currentTimeMillis()));
            util.writeTableNamesToFile(this.backupDir.getPath()+fs+"tables.txt",prop);

            // Compute RRD backup eligibility before writing properties,
            // so HAS_RRD_BACKUP is available for Backuprestore.properties
            computeRrdBackupEligibility(prop);

            // Must come before createZipFile, which dereferences the backupRestorePropFile and
            // backupPropFile entries that this call adds to prop.
            this.createPropertyFile(this.backupDir.getPath()+fs+"Backuprestore.properties", this.backupDir.getPath()+fs+"Backup.properties", prop);
            util.createOpUtilsCustomFieldsToXml(prop,this.backupDir.getPath());
            util.doConfFWSchemaBackup(prop,this.backupDir.getPath(),this.isUpgrade);
            String innerZipFileName = prop.getProperty("innerZipFile");
            // Built from destination, fileName and the util extension; for example destination
            // "/bk", fileName "b1" and ".zip" give "/bk/b1.zip". The same name is written as
            // BACKUP_FILE_NAME in createPropertyFile.
            String outerZipFileName = prop.getProperty("destination")+fs+prop.getProperty("fileName")+util.getExtension();
            this.createZipFile(innerZipFileName, outerZipFileName, prop);

            // Success depends only on the outer zip existing after createZipFile, which deletes it
            // itself on a zip failure.
            File file = new File(outerZipFileName);
            if(file.exists()){
                this.isBackupSuccess = true;
                if(isUpgrade){
                    // In upgrade mode the path is published as the ConfigBkpFileName system
                    // property for other code in the same JVM.
                    System.setProperty("ConfigBkpFileName",file.getAbsolutePath());
                    this.logger.log(Level.FINE, "\nBackup file successfully created and is located in "+file.getCanonicalPath()+".\n");
                }
                else{
                    this.logger.log(Level.INFO, "\nBackup file successfully created and is located in "+file.getCanonicalPath()+".\n");
                }


                // Only .zip output under the canonical rootDir is whitelisted; a destination
                // outside the working directory is skipped. A whitelist failure is only logged and
                // leaves isBackupSuccess true.
                if(util.getExtension().equalsIgnoreCase(".zip")){
                    this.logger.log(Level.FINE, "Adding Backup file to Whitelist ..");
                	if(file.getCanonicalPath().startsWith(new File(rootDir).getCanonicalPath())) {
                		if(WhitelistHandler.getInstance().addNewWhitelistedFile(outerZipFileName, "", "Whitelisted")){
                            this.logger.log(Level.INFO, "\nAdding Backup file to Whitelist is successful");
                        }else{
                            this.logger.log(Level.INFO, "\nAdding Backup file to Whitelist failed");
                        }
                	}
                }
            }else{
                this.logger.log(Level.INFO, errMsg = "Unable to create backup file.");
            }

            // Reached both when the zip exists and when it does not, so a server started here is
            // stopped either way.
            if(this.stopDBServer) {
                util.stopDBServer(dbServerName);
            }

        }catch(Exception ex){
            // A BackupException's message always replaces errMsg. Any other exception keeps an
            // errMsg set earlier and falls back to the generic failure text only when it is still
            // empty. Stop errors here are logged at FINE so the original failure is what gets
            // reported.
            if (ex instanceof BackupException) {
                errMsg = ex.getMessage();
                this.logger.log(Level.SEVERE, "\n", ex);
            }
            if (errMsg.equals("")) {
                this.logger.log(Level.SEVERE, errMsg = NmsUtil.GetString("dbmaintanence.backup.backupfailed"), ex);
            }
            if(this.stopDBServer) {
                try {
                    util.stopDBServer(dbServerName);
                } catch (Exception e) {
                    this.logger.log(Level.FINE, "Exception : ", e);
                }
            }
        }
        return this.isBackupSuccess;
    }

    /**
     * On an empty database it returns before putting tablesList, dynTables or tableProps into
     * prop, so the later steps find those keys absent. Otherwise it builds an ordered table set,
     * adds cstore tables or drops meta-listed tables depending on the mode, and applies
     * excludeTables.
     */
    private void getAllTableNamesNew(Properties prop,Connection connection) throws Exception {

        ArrayList allTablesFromDB=util.getAllTablesFromDB(connection);

        if ( allTablesFromDB.isEmpty() )
        {
            logger.log(Level.FINE,"No tables found in DB.");
            return;
        }

        // LinkedHashSet keeps insertion order, so the order produced by sortTables survives into
        // tablesList for the dump.
        Set tableListToBackup = new LinkedHashSet();
        Set dynamicTablesList = new LinkedHashSet();
        Properties tableProps = new Properties();
        Map dynTablesSchemaMap = util.getTablesFromDataBaseSchema(FileConstants.DATABASE_SCHEMA_CONF, tableListToBackup);
        Set mickeyTables = util.getAllMickyTables(connection, dbServerName);
        // The system property stays set for the rest of the JVM's life, not just for the
        // initializeMickeyLite call after it.
        System.setProperty("skipOpmPreProcessor", "true");   //skips the OpManager pre processor
        new BackupDB().initializeMickeyLite();
        // The sorted list is kept on its own because it is also the input for the column lookup
        // that fills tableProps.
        List MickeyTableInOrderedList = PersistenceUtil.sortTables(new ArrayList(mickeyTables));
        tableListToBackup.addAll(new LinkedHashSet(MickeyTableInOrderedList));

        util.checkTablesinDB(allTablesFromDB, tableListToBackup, false);

        // Cstore tables are added only for full backups and only when the extension is found in
        // the connected database.
        if (!this.isConfigAlone) {
            if(util.isCstoreExtensionPresentInDB(connection)) {
                tableListToBackup.addAll(util.getOpmCstoreTablesForBackup(connection));
            }
        }

        // For config-only backups every table named in the meta table is dropped. No
        // Dynamic_Tables_Schema.xml is written, so xmlFile stays absent: createPropertyFile then
        // writes no XML_FILE_NAME and createZipFile copies no XML.
        if(this.isConfigAlone){

            Set metaTableList = new LinkedHashSet();
            util.getDynamicTablesFromMetaTableNew(connection,metaTableList);
            Iterator iterator = metaTableList.iterator();
            while (iterator.hasNext()){
                String metaTable = (String)iterator.next();
                tableListToBackup.remove(metaTable);
            }

        }else{
            // For full backups the dynamic tables are collected into dynamicTablesList, and their
            // schema is written to Dynamic_Tables_Schema.xml in backupDir, whose File is put in
            // prop as xmlFile.
            Map dynamicTablesMap = util.getDynamicTablesFromDB(allTablesFromDB, dynamicTablesList, dynTablesSchemaMap);
            String xmlFileName = this.backupDir.getPath()+fs+"Dynamic_Tables_Schema.xml";
            prop.put("xmlFile", new File(xmlFileName));
            util.writeDynTablesToXml(xmlFileName, dynamicTablesMap, dbServerName);
        }

        // Runs for both modes; in config-only mode dynamicTablesList is still empty, so only the
        // fixed and configured removals from tableListToBackup apply.
        this.excludeTables(tableListToBackup, dynamicTablesList);
        prop.put("tablesList", tableListToBackup);
        prop.put("dynTables", dynamicTablesList);
        // Column details are looked up for the sorted table list and stored under tableProps for
        // the dump step.
        tableProps.putAll(util.getAllMickyTablesColumns(connection,MickeyTableInOrderedList)); 
        prop.put("tableProps", tableProps);
        logger.log(Level.FINE,"Tables to backup : "+tableListToBackup);
        logger.log(Level.FINE,"Dynamic Tables to backup : "+dynamicTablesList);

    }

    /**
     * Removals from tablesList use Set.remove, so names must match exactly, case included.
     * Removals from dynamicTablesList driven by BackUp.conf ignore case. The fixed removals happen
     * before the file is read, so they still apply if reading BackUp.conf fails.
     */
    private void excludeTables(Set tablesList, Set<String> dynamicTablesList){

        tablesList.remove("BEFailOver");

        tablesList.remove("DataCollectionRate");
        tablesList.remove("DATACOLLECTIONROWDETAILS");

        tablesList.remove("DBCredentialsAudit");
        tablesList.remove("UpgradeBackupDetails");
        tablesList.remove("AaaAccHttpSession");
        tablesList.remove("ANNOTATION");

        logger.log(Level.INFO,"############## NCMVersion and NCMOperationAudit Tables in list before removal :"+tablesList);
        logger.log(Level.INFO,"############## NCMVersion and NCMOperationAudit Tables related entries are skip isConfigAlone :"+this.isConfigAlone);
        logger.log(Level.INFO,"############## NCMVersion and NCMOperationAudit Tables related entries are skip isUpgrade :"+this.isUpgrade);


        // Config-only runs also drop MetaTable, Event and STATSDATA_DAILY; config-only upgrade
        // runs further drop the skip.backup.tables product setting's list, the NCM-prefixed tables
        // and ConfigVersions.
        if(isConfigAlone){
            tablesList.remove("MetaTable");
            tablesList.remove("Event");
            tablesList.remove("STATSDATA_DAILY");

            if(isUpgrade) {
               String skipTables = UpdateManager.getProductStat("skip.backup.tables");
               logger.log(Level.INFO, "excludeTables() :: skip.backup.tables :: {0}", skipTables);
               if(skipTables != null) {
                   // Split on commas with no trimming, so a value of "A, B" yields " B", which
                   // does not match a table named "B".
                   String[] skipTableArr = skipTables.split(",");
                   for(String table : skipTableArr) {
                       tablesList.remove(table);
                   }
               }
                logger.log(Level.INFO,"############## NCMVersion and NCMOperationAudit Tables related entries are skip start ");
                tablesList.remove("NCMOperationAudit");
                tablesList.remove("NCMVersion");
                tablesList.remove("NCMConfigFileBaselineVersion");
                tablesList.remove("NCMConfigFileMaxVersion");
                tablesList.remove("NCMConfigFileVersion");
                tablesList.remove("NCMConfigFileVersionLabel");
                tablesList.remove("NCMDraftVersion");
                tablesList.remove("NCMVersionDownloadInput");
                tablesList.remove("NCMVersionDownloadRQ");
                tablesList.remove("NCMConfigFile");
                tablesList.remove("NCMResourceConfigFile");
                logger.log(Level.INFO,"############## NCMVersion and NCMOperationAudit Tables related entries are skip end ");

                tablesList.remove("ConfigVersions");
            }
        }
        logger.log(Level.INFO,"############## NCMVersion and NCMOperationAudit Tables in list after removal :"+tablesList);

        try{
            XMLDataReader xmlDataReader = new XMLDataReader(FileConstants.CONF_DIR+"BackUp.conf", false);
            Vector childNodes = xmlDataReader.getRootChildNodes();
            // Removal iterates over a copy because removing from dynamicTablesList while iterating
            // it would throw ConcurrentModificationException. The cast to HashSet holds because
            // the caller passes a LinkedHashSet, which extends HashSet.
            Set<String> cloneSet =(HashSet<String>)((HashSet<String>)dynamicTablesList).clone();
            Enumeration<XMLNode> en = childNodes.elements();
            while(en.hasMoreElements()){
                XMLNode node = en.nextElement();

                if(node.getNodeType()==Node.ELEMENT_NODE){
                    if(node.getNodeName().equals("SKIP_BACKUP")){

                        String tables = (String)node.getAttribute("TABLES");
                        // Tokens are not trimmed either, so spaces around commas in the TABLES
                        // attribute stop a name from matching.
                        StringTokenizer tokens = new StringTokenizer(tables, ",");
                        while(tokens.hasMoreElements()){
                            String tableName = tokens.nextToken();
                            // Case-insensitive match, removing at most one entry per token thanks
                            // to the break; for example token "event_x" removes "EVENT_X".
                            for (String tblName : cloneSet) {
                                if(tableName.equalsIgnoreCase(tblName)){
                                    dynamicTablesList.remove(tblName);
                                    break;
                                }
                            }
                        }
                        // Only the first SKIP_BACKUP element is used; any later ones are ignored.
                        break;
                    }
                }
            }
        }catch(Exception ex){
            // A missing or unreadable BackUp.conf is only logged, so the backup goes on with the
            // dynamic tables it already has.
            logger.log(Level.INFO, "Exception while excluding tables from backup.", ex);
        }
    }

    /**
     * Returns null when the file or folder does not exist, which createZipFile filters out later.
     * Entries under rootDir keep the bare name so the zip stores them relative to the root. For
     * example, rootDir "." and "conf" give "conf", while a backupDir "/tmp/b" and "bin" give the
     * absolute "/tmp/b/bin".
     */
    private String verifyAndAddFilesToZipList(String rootFolder, String fileName) throws Exception {
        String filePath = null;
        try {
            if(new File(rootFolder+fs+fileName).exists()) {
                filePath = rootFolder.equalsIgnoreCase(rootDir)? fileName : new File(rootFolder+fs+fileName).getAbsolutePath();
            }
            return filePath;
        } catch(Exception ex) {
            throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createzipfailed"), ex);
        }
    }
    
    /**
     * Appends to one inner zip in several zipFile calls: the collected files, the log, the config
     * folder and then the RRD tree. It then builds the outer zip holding the inner zip and
     * Backup.properties. Any failure deletes both zips and ends in a BackupException with the
     * createzipfailed message.
     */
    private void createZipFile(String innerZipFileName,String outerZipFileName, Properties prop) throws Exception{

        boolean result;
        File innerZipFile = new File(innerZipFileName);
        File outerZipFile = new File(outerZipFileName);

        String zipPassword = null;

        // The zip password is decrypted only when both bkp_Key and bkp_Value are present;
        // otherwise null is passed to every inner zipFile call.
        if(prop.getProperty("bkp_Key") != null && prop.getProperty("bkp_Value") != null) {
          zipPassword = securityUtil.decryptWithKey(prop.getProperty("bkp_Key"), prop.getProperty("bkp_Value"));
        }

        try{
            if(isUpgrade){
                this.logger.log(Level.FINE, statusMsg = "\nCreating zip file please wait .....");
            }
            else{
                this.logger.log(Level.INFO, statusMsg = "\nCreating zip file please wait .....");
            }
            // addAll is called on the list returned by getBackupFiles, so that list must be
            // modifiable.
            List<String> backupFiles = BackupRestoreCommonUtil.getInstance().getBackupFiles();
            backupFiles.addAll(BackupRestoreCommonUtil.getInstance().getNCMFiles());

            // A set, so the backupDir conf path, which is added both in the probe branch and in
            // the NCM step, is zipped only once.
            Set<String> fileList = new HashSet<String>();

            for (String fileName : backupFiles) {
                fileList.add(verifyAndAddFilesToZipList(rootDir, fileName));
    	    }

            String serverRole = BackupRestoreCommonUtil.getInstance().getServerRole();
            // Only the PROBE role copies the tray icon and the wrapper configuration into
            // backupDir and adds its bin and conf folders.
            if(serverRole != null && serverRole.equals("PROBE")){
                BackupRestoreCommonUtil.getInstance().copyProbeTrayIconToBackupDir(this.backupDir.getPath());
                fileList.add(verifyAndAddFilesToZipList(this.backupDir.getPath(), "bin"));
                util.copyFile(rootDir+fs+"conf"+fs+FileConstants.WRAPPER_CONF_FILE_NAME, this.backupDir.getPath()+fs+"conf"+fs+FileConstants.WRAPPER_CONF_FILE_NAME);
                fileList.add(verifyAndAddFilesToZipList(this.backupDir.getPath(), "conf"));
            }
            // About.properties is included only if it exists, copied to html under backupDir,
            // which is then added as a folder.
            if(new File(FileConstants.ABOUT_PROPERTIES).exists()){
                util.copyFile(FileConstants.ABOUT_PROPERTIES, this.backupDir.getPath()+fs+"html"+fs+"About.properties");
                fileList.add(verifyAndAddFilesToZipList(this.backupDir.getPath(), "html"));
            }

            /** NCM Files Copying to backupDir **/
            logger.log(Level.FINE,"NCM Files and Directories copying.\n");
            util.copyFile(FileConstants.NCM_DYNAMIC_DT_FILE, this.backupDir.getPath()+fs+"conf"+fs+"NCMdynamicDTSchema.xml");
            fileList.add(verifyAndAddFilesToZipList(this.backupDir.getPath(), "conf"));
            logger.log(Level.FINE,"NCM Files and Directories copying over.\n");

            File temp = null;
            // These copies land in backup/opmanager under backupDir. That folder is only added to
            // the zip when prop holds opmDataBkpDir.
            if((temp = (File)prop.get("tablesTxtFile")) != null){

                util.copyFile(temp.getAbsolutePath(), this.backupDir.getPath()+fs+"backup"+fs+"opmanager"+fs+temp.getName());
            }
            if((temp = (File)prop.get("xmlFile")) != null){
                util.copyFile(temp.getAbsolutePath(), this.backupDir.getPath()+fs+"backup"+fs+"opmanager"+fs+temp.getName());
            }
            if((temp = (File)prop.get("opmDataBkpDir")) != null){
                fileList.add(verifyAndAddFilesToZipList(this.backupDir.getPath(), "backup"));
            }
            // Both entries are put in prop by createPropertyFile; if they are absent, the
            // NullPointerException is turned into the createzipfailed BackupException by the catch
            // below.
            String backupRestoreProperty = ((File)prop.get("backupRestorePropFile")).getAbsolutePath();
            String backupProperty = ((File)prop.get("backupPropFile")).getAbsolutePath();
            File logFile = (File)prop.get("logFile");
            // The log is copied into backupDir/logs and zipped by its own call, which uses that
            // folder as the base and the bare file name as the entry.
            util.copyFile(logFile.getAbsolutePath(), this.backupDir.getPath()+fs+"logs"+fs+logFile.getName());
            fileList.add(backupRestoreProperty);
            // Drops the nulls that verifyAndAddFilesToZipList returns for paths that do not exist.
            List<String> zipFileList = fileList.stream().filter(e -> e != null).collect(Collectors.toList());

            // The config folder is zipped in its own call so that an exclude list can apply.
            // Adding "rrd" to that list leaves RRD data to zipRrdDirectory, which is skipped
            // entirely for config-only backups.
            List<String> zipFileConfList = Arrays.asList("conf"+fs+"OpManager");
            List<String> confExcludeList = new ArrayList<>(BackupRestoreCommonUtil.getInstance().getExcludeFileListForConfDir());
            confExcludeList.add("rrd");

            this.logger.log(Level.FINE, "Started zipping backup files with password.");
            // Results are chained with &&, so after the first failed call the remaining zipFile
            // calls are not run and result stays false.
            result = BackupRestoreCommonUtil.getInstance().zipFile(innerZipFile, new File(PureUtils.rootDir), zipFileList, zipPassword, null, false);
            result = result && BackupRestoreCommonUtil.getInstance().zipFile(innerZipFile, new File(this.backupDir.getPath()+fs+"logs"), Arrays.asList(logFile.getName()), zipPassword, null, false);
            result = result && BackupRestoreCommonUtil.getInstance().zipFile(innerZipFile, new File(PureUtils.rootDir), zipFileConfList, zipPassword, confExcludeList, false);

            // Zip RRD files from HOME_DIR or shared-peer folder
            if (!isConfigAlone) {
                result = result && zipRrdDirectory(innerZipFile, zipPassword, prop);
            }

            // The outer zip is given a null password and holds the inner zip's name together with
            // the absolute Backup.properties path, with backupDir as the base.
            result = result && BackupRestoreCommonUtil.getInstance().zipFile(outerZipFile, new File(this.backupDir.getPath()), Arrays.asList(innerZipFile.getName(), backupProperty), null, null, false);

            //Setting the password to null to garbage collection
            zipPassword = null;

            // Both partial zips are deleted so that backupDB, which checks whether the outer file
            // exists, cannot report success. The catch below wraps this exception again with the
            // same message.
            if(!result){
                outerZipFile.delete();
                if(innerZipFile.exists()) {
                    innerZipFile.delete();
                }
                throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createzipfailed"));
            }
            this.logger.log(Level.FINE, "Finished zipping files.");
            this.logger.log(Level.FINE, "Backup file :"+outerZipFileName);
        }
        catch(Exception ex){
            this.logger.log(Level.FINE, "Exception occurred while creating zip file, " + ex.getMessage());
            throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createzipfailed"), ex);
        }
    }

    /**
     * Determines whether the RRD directory is eligible for backup.
     * Sets HAS_RRD_BACKUP and RRD_BACKUP_SOURCE in prop so they are
     * available when writing Backuprestore.properties.
     * Skips RRD when BackUp.conf sets SKIP_RRD_BACKUP, or when the TimeSeriesDB factory is enabled
     * with a non-RRD type.
     *
     * @param prop the backup properties
     */
    private void computeRrdBackupEligibility(Properties prop) {
        // Config-only backups never carry RRD data and never set RRD_BACKUP_SOURCE.
        if (this.isConfigAlone) {
            prop.setProperty("HAS_RRD_BACKUP", "false");
            this.logger.log(Level.FINE, "Config-only backup: RRD backup skipped.");
            return;
        }

        if (isRrdBackupSkipped()) {
            prop.setProperty("HAS_RRD_BACKUP", "false");
            this.logger.log(Level.INFO, "RRD backup skipped via SKIP_RRD_BACKUP configuration.");
            return;
        }

        // A failure to reach the time-series factory is not final; it falls through to checking
        // the RRD folder on disk.
        try {
            if (TimeSeriesDBFactory.getInstance().isEnabled()
                    && TimeSeriesDBFactory.getInstance().getType() != TimeSeriesDBType.RRD) {
                prop.setProperty("HAS_RRD_BACKUP", "false");
                this.logger.log(Level.INFO, "TimeSeriesDB is enabled with non-RRD type (" + TimeSeriesDBFactory.getInstance().getType()
                        + "). RRD backup skipped.");
                return;
            }
        } catch (Exception tsdbEx) {
            this.logger.log(Level.FINE, "TimeSeriesDB factory not available during backup, will check for RRD files directly.");
        }

        try {
            String rrdRelativePath = "conf" + fs + "OpManager" + fs + "rrd";
            String rrdBaseDir;
            boolean isSharedFolder = false;

            // The shared folder is used only when FOS is enabled, the shared-folder migration is
            // complete and a folder is configured; any other case, or an exception, uses the home
            // directory.
            try {
                ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
                if (fosUtil.isMickeyFosEnabled() && fosUtil.isSharedFolderMigrationCompleted() && fosUtil.getSharedFolder() != null) {
                    rrdBaseDir = fosUtil.getSharedFolder();
                    isSharedFolder = true;
                } else {
                    rrdBaseDir = PureUtils.rootDir;
                }
            } catch (Exception ex) {
                this.logger.log(Level.FINE, "ITOMFosUtil not available, falling back to home directory for RRD backup.");
                rrdBaseDir = PureUtils.rootDir;
            }

            File rrdDir = new File(rrdBaseDir + fs + rrdRelativePath);
            if (!rrdDir.exists() || !rrdDir.isDirectory()) {
                prop.setProperty("HAS_RRD_BACKUP", "false");
                this.logger.log(Level.INFO, "RRD directory not found or not a directory: " + rrdDir.getAbsolutePath() + ". RRD will not be included in backup.");
                return;
            }

            // Check if directory has any content
            String[] rrdContents = rrdDir.list();
            if (rrdContents == null || rrdContents.length == 0) {
                prop.setProperty("HAS_RRD_BACKUP", "false");
                this.logger.log(Level.INFO, "RRD directory is empty: " + rrdDir.getAbsolutePath() + ". RRD will not be included in backup.");
                return;
            }

            // RRD_BACKUP_SOURCE is set only on this eligible path, so createPropertyFile writes it
            // only when HAS_RRD_BACKUP is "true".
            prop.setProperty("HAS_RRD_BACKUP", "true");
            prop.setProperty("RRD_BACKUP_SOURCE", isSharedFolder ? "SHARED_FOLDER" : "HOME_DIR");
            this.logger.log(Level.INFO, "RRD backup eligible: directory=" + rrdDir.getAbsolutePath() + ", source=" + (isSharedFolder ? "SHARED_FOLDER" : "HOME_DIR"));

        } catch (Exception ex) {
            // Any unexpected error marks RRD as not included instead of failing the whole backup.
            prop.setProperty("HAS_RRD_BACKUP", "false");
            this.logger.log(Level.SEVERE, "Exception while computing RRD backup eligibility.", ex);
        }
    }

    /**
     * Upper limit on the number of device folders passed to one zipFile call; for example, 120
     * folders go in calls covering 1-50, 51-100 and 101-120.
     */
    private static final int RRD_BATCH_SIZE = 50;

    /**
     * Zips the RRD directory from HOME_DIR (or shared-peer folder) into the inner zip.
     * Should only be called for full backups (not config-only).
     * Relies on HAS_RRD_BACKUP and RRD_BACKUP_SOURCE set by computeRrdBackupEligibility().
     *
     * <p>The RRD tree is zipped in batches instead of adding the whole directory in a
     * single {@code zipFile} call:</p>
     * <ul>
     *   <li>Meta files directly under {@code rrd/} are added in one call.</li>
     *   <li>Device directories directly under {@code rrd/} are added in chunks of
     *       {@value #RRD_BATCH_SIZE}, preserving relative paths so the restore layout
     *       remains {@code conf/OpManager/rrd/<entries>}.</li>
     * </ul>
     *
     * @param innerZipFile the inner zip file to append RRD entries to
     * @param zipPassword  the zip password for encryption (may be null)
     * @param prop         the backup properties
     * @return true if RRD zipping succeeded or was skipped; false on failure
     */
    private boolean zipRrdDirectory(File innerZipFile, String zipPassword, Properties prop) {
        // Only the "true" written by computeRrdBackupEligibility lets zipping start; a missing key
        // counts as not eligible and returns true so the zip chain goes on.
        if (!"true".equals(prop.getProperty("HAS_RRD_BACKUP"))) {
            this.logger.log(Level.FINE, "RRD backup skipped (not eligible).");
            return true;
        }

        // Check SKIP_RRD_BACKUP from BackUp.conf
        if (isRrdBackupSkipped()) {
            this.logger.log(Level.INFO, "RRD backup skipped via SKIP_RRD_BACKUP configuration.");
            prop.setProperty("HAS_RRD_BACKUP", "false");
            return true;
        }

        try {
            String rrdRelativePath = "conf" + fs + "OpManager" + fs + "rrd";
            String rrdBaseDir;
            // The source recorded at eligibility time is checked again. If the shared folder is no
            // longer usable, the base falls back to the home directory and isSharedFolder is
            // cleared.
            boolean isSharedFolder = "SHARED_FOLDER".equals(prop.getProperty("RRD_BACKUP_SOURCE"));

            try {
                ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
                if (isSharedFolder && fosUtil.isSharedFolderMigrationCompleted() && fosUtil.getSharedFolder() != null) {
                    rrdBaseDir = fosUtil.getSharedFolder();
                } else {
                    rrdBaseDir = PureUtils.rootDir;
                    isSharedFolder = false;
                }
            } catch (Exception ex) {
                this.logger.log(Level.FINE, "ITOMFosUtil not available in zipRrdDirectory, falling back to home directory.");
                rrdBaseDir = PureUtils.rootDir;
                isSharedFolder = false;
            }

            File rrdDir = new File(rrdBaseDir + fs + rrdRelativePath);
            if (!rrdDir.exists() || !rrdDir.isDirectory()) {
                this.logger.log(Level.WARNING, "RRD directory no longer available at: " + rrdDir.getAbsolutePath() + ". RRD backup will be skipped.");
                prop.setProperty("HAS_RRD_BACKUP", "false");
                return true;
            }

            File[] rrdChildren = rrdDir.listFiles();
            if (rrdChildren == null || rrdChildren.length == 0) {
                this.logger.log(Level.INFO, "RRD directory is empty at zip time: " + rrdDir.getAbsolutePath());
                prop.setProperty("HAS_RRD_BACKUP", "false");
                return true;
            }

            // Partition direct children into: meta files (flat list) and device dirs (chunked)
            List<String> metaFileEntries = new ArrayList<>();
            List<String> deviceDirEntries = new ArrayList<>();
            for (File child : rrdChildren) {
                // Entries are relative to the chosen base, for example conf/OpManager/rrd/dev1 for
                // a folder named dev1. Children that are neither a file nor a folder are left out
                // and do not count toward totalEntries.
                String entryPath = rrdRelativePath + fs + child.getName();
                if (child.isFile()) {
                    metaFileEntries.add(entryPath);
                } else if (child.isDirectory()) {
                    deviceDirEntries.add(entryPath);
                }
            }

            int totalEntries = metaFileEntries.size() + deviceDirEntries.size();

            // The recursive size walk runs only for the home directory, so a shared folder is
            // never traversed just to log its size.
            if (!isSharedFolder) {
                long rrdSizeBytes = calculateDirectorySize(rrdDir);
                // Integer division truncates, so 1.9 MB logs as 1 MB; the warning fires only above
                // 10240 MB.
                long rrdSizeMB = rrdSizeBytes / (1024 * 1024);
                this.logger.log(Level.INFO, "RRD backup starting: directory=" + rrdDir.getAbsolutePath()
                        + ", size=" + rrdSizeMB + " MB, source=HOME_DIR"
                        + ", metaFiles=" + metaFileEntries.size()
                        + ", deviceDirs=" + deviceDirEntries.size());
                if (rrdSizeMB > 10240) {
                    this.logger.log(Level.WARNING, "RRD directory is very large (" + rrdSizeMB + " MB). Backup may take a long time.");
                }
            } else {
                this.logger.log(Level.INFO, "RRD backup starting: directory=" + rrdDir.getAbsolutePath()
                        + ", source=SHARED_FOLDER"
                        + ", metaFiles=" + metaFileEntries.size()
                        + ", deviceDirs=" + deviceDirEntries.size()
                        + " (size calculation skipped for shared folder)");
            }

            long startTime = System.currentTimeMillis();
            File baseDirFile = new File(rrdBaseDir);

            // 1. Zip meta files in a single call (small flat list)
            if (!metaFileEntries.isEmpty()) {
                this.logger.log(Level.INFO, "RRD backup: zipping " + metaFileEntries.size() + " meta file(s)...");
                boolean metaResult = BackupRestoreCommonUtil.getInstance().zipFile(
                        innerZipFile, baseDirFile, metaFileEntries, zipPassword, null, false);
                // A failed meta-file call returns false, which stops the chain in createZipFile
                // and fails the whole backup.
                if (!metaResult) {
                    prop.setProperty("HAS_RRD_BACKUP", "false");
                    this.logger.log(Level.SEVERE, "RRD backup failed while zipping meta files.");
                    return false;
                }
            }

            // 2. Zip device directories in batches
            if (!deviceDirEntries.isEmpty()) {
                int totalDeviceDirs = deviceDirEntries.size();
                // Batching starts only above the limit; exactly 50 folders still go in one call.
                if (totalDeviceDirs > RRD_BATCH_SIZE) {
                    this.logger.log(Level.INFO, "RRD backup: zipping " + totalDeviceDirs
                            + " device directories in batches of " + RRD_BATCH_SIZE + "...");
                    int batchNum = 0;
                    for (int i = 0; i < totalDeviceDirs; i += RRD_BATCH_SIZE) {
                        batchNum++;
                        int end = Math.min(i + RRD_BATCH_SIZE, totalDeviceDirs);
                        // subList is a view of deviceDirEntries, and end is capped at the list
                        // size, so the last batch may be shorter than RRD_BATCH_SIZE.
                        List<String> batch = deviceDirEntries.subList(i, end);
                        boolean batchResult = BackupRestoreCommonUtil.getInstance().zipFile(
                                innerZipFile, baseDirFile, batch, zipPassword, null, false);
                        // Stops at the first failed batch, reporting its 1-based range; for
                        // example, the third batch of 120 logs entries 101-120.
                        if (!batchResult) {
                            prop.setProperty("HAS_RRD_BACKUP", "false");
                            this.logger.log(Level.SEVERE, "RRD backup failed at batch " + batchNum
                                    + " (entries " + (i + 1) + "-" + end + " of " + totalDeviceDirs + ").");
                            return false;
                        }
                        this.logger.log(Level.INFO, "RRD backup: batch " + batchNum
                                + " completed (" + end + "/" + totalDeviceDirs + " device directories).");
                    }
                } else {
                    this.logger.log(Level.INFO, "RRD backup: zipping " + totalDeviceDirs + " device directories...");
                    boolean dirResult = BackupRestoreCommonUtil.getInstance().zipFile(
                            innerZipFile, baseDirFile, deviceDirEntries, zipPassword, null, false);
                    if (!dirResult) {
                        prop.setProperty("HAS_RRD_BACKUP", "false");
                        this.logger.log(Level.SEVERE, "RRD backup failed while zipping device directories.");
                        return false;
                    }
                }
            }

            long endTime = System.currentTimeMillis();
            // Truncated to whole seconds, so a run of 900 ms logs as 0s.
            long durationSeconds = (endTime - startTime) / 1000;

            this.logger.log(Level.INFO, "RRD backup completed successfully."
                    + " Entries: " + totalEntries
                    + ", timeTaken=" + durationSeconds + "s"
                    + (deviceDirEntries.size() > RRD_BATCH_SIZE
                            ? ", batches=" + ((deviceDirEntries.size() + RRD_BATCH_SIZE - 1) / RRD_BATCH_SIZE)
                            : ""));
            return true;

        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception occurred while zipping RRD directory.", ex);
            prop.setProperty("HAS_RRD_BACKUP", "false");
            return false;
        }
    }

    /**
     * Reads the SKIP_RRD_BACKUP property from BackUp.conf XML.
     * Defaults to false (RRD included in backup) if not found or file cannot be read.
     *
     * @return true if RRD backup should be skipped
     */
    private boolean isRrdBackupSkipped() {
        try {
            XMLDataReader xmlDataReader = new XMLDataReader(FileConstants.CONF_DIR + "BackUp.conf", false);
            Vector childNodes = xmlDataReader.getRootChildNodes();
            Enumeration<XMLNode> en = childNodes.elements();
            while (en.hasMoreElements()) {
                XMLNode node = en.nextElement();
                // Only the first SKIP_RRD_BACKUP element counts. Its VALUE attribute is compared
                // ignoring case, so "TRUE" also skips, and a missing attribute does not.
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("SKIP_RRD_BACKUP")) {
                    String value = (String) node.getAttribute("VALUE");
                    return "true".equalsIgnoreCase(value);
                }
            }
        } catch (Exception ex) {
            this.logger.log(Level.FINE, "Error reading SKIP_RRD_BACKUP from BackUp.conf, defaulting to false.", ex);
        }
        return false;
    }

    /**
     * Recursively calculates the total size of a directory in bytes.
     *
     * @param dir the directory to calculate size for
     * @return total size in bytes
     */
    private long calculateDirectorySize(File dir) {
        long size = 0;
        // listFiles returns null for an unreadable folder, which then counts as 0 bytes.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else if (file.isDirectory()) {
                    size += calculateDirectorySize(file);
                }
            }
        }
        return size;
    }

    /**
     * Writes two files. Backuprestore.properties goes inside the inner zip and Backup.properties
     * goes in the outer zip beside it. The File entries are put into prop only after both stores
     * succeed, and any failure becomes a createpropertyfilefailed BackupException.
     */
    private void createPropertyFile(String backupRestorePropFileName, String backupPropFileName, Properties prop) throws Exception{

        FileOutputStream fos = null;
        FileOutputStream fos2 = null;
        try{
            Properties backupRestoreProp = new Properties();
            Properties backupProp = new Properties();
            backupRestoreProp.setProperty("BACKUP_FILE_NAME", prop.getProperty("fileName")+util.getExtension());
            backupRestoreProp.setProperty("LOG_FILE_NAME", prop.getProperty("fileName")+".log");
            backupRestoreProp.setProperty("BACKUP_MODE", prop.getProperty("BACKUP_MODE"));
            // Properties rejects null values, so a prop without BACKUP_FORMAT fails here with a
            // NullPointerException that becomes a BackupException.
            backupRestoreProp.setProperty("BACKUP_FORMAT", prop.getProperty("BACKUP_FORMAT"));
            backupRestoreProp.setProperty("BACKUP_TIME", String.valueOf(System.currentTimeMillis()));
            // Non-upgrade runs always record FIPS_MODE. Upgrade runs record it only when
            // BaseBuildNumber is at least 127131, and a missing or non-numeric BaseBuildNumber
            // throws NumberFormatException, failing the file.
            if(!isUpgrade || Integer.parseInt((System.getProperty("BaseBuildNumber"))) >= 127131){
                backupRestoreProp.setProperty("FIPS_MODE", OpmCommonUtil.isFIPSModeEnabled() ? "enabled":"not_enabled");
            }
            if(prop.containsKey("backupPasswordHint")){
                // The hint goes into Backup.properties, the outer-level file, not
                // Backuprestore.properties.
                backupProp.setProperty("HINT", prop.getProperty("backupPasswordHint"));
            }
            File temp = null;
            if((temp = (File)prop.get("xmlFile")) != null){
                backupRestoreProp.setProperty("XML_FILE_NAME", temp.getName());
            }
            String tempStr = null;
            if((tempStr = prop.getProperty("sqlVersion")) != null){
                backupRestoreProp.setProperty("SQL_VERSION", tempStr);
            }
            if((tempStr = prop.getProperty("serverRole")) != null){
                backupRestoreProp.setProperty("SERVER_ROLE", tempStr);
            }
            long seqGenStartValue = BackupRestoreCommonUtil.getInstance().getSeqGenStartValue();
            // -1 means no start value, and then no SeqGenStartValue entry is written.
            if(seqGenStartValue != -1){
                backupRestoreProp.setProperty("SeqGenStartValue", String.valueOf(seqGenStartValue));
            }
            backupRestoreProp.setProperty("ProductEdition", LicenseUtil.getInstance().getLicenseTypeString())	;	
            
            backupRestoreProp.setProperty("DBSERVERNAME",this.dbServerName);
            backupRestoreProp.setProperty("WEBSERVERNAME", BackupRestoreCommonUtil.getInstance().getWebServer());

            // Present only for full backups, since computeRrdBackupEligibility runs before this
            // and sets the key except on config-only runs.
            if(prop.getProperty("HAS_RRD_BACKUP") != null) {
                backupRestoreProp.setProperty("HAS_RRD_BACKUP", prop.getProperty("HAS_RRD_BACKUP"));
            }
            if(prop.getProperty("RRD_BACKUP_SOURCE") != null) {
                backupRestoreProp.setProperty("RRD_BACKUP_SOURCE", prop.getProperty("RRD_BACKUP_SOURCE"));
            }

            backupProp.setProperty("ISUPGRADE_BACKUP",isUpgrade ? "TRUE" : "FALSE");
            if(isUpgrade){
                long timeTaken = -1 ;
                try{
                    // Seconds between startTime and endTime, with integer truncation. If either
                    // value is missing or not numeric, the stack trace is printed and TIME_TAKEN
                    // is -1.
                    timeTaken = ((Long.parseLong(prop.getProperty("endTime")) - Long.parseLong(prop.getProperty("startTime"))) / 1000);
                }catch(Exception ex ){
                    ex.printStackTrace();
                }
                backupRestoreProp.setProperty("TIME_TAKEN",String.valueOf( timeTaken));
                backupProp.setProperty("BACKUP_ID", prop.getProperty("BACKUP_ID"));
            }
            if("POSTGRESQL".equalsIgnoreCase(this.dbServerName)) {
                // Subtracts 3 from the finished count and rounds up to hundreds. For example, 253
                // gives 250 and then 3 files; 303 gives 300 and then 3; 3 gives 0.
                int finishedCountValue = this.finishedCount.intValue()-3;
                backupRestoreProp.setProperty("FILES_COUNT", String.valueOf(finishedCountValue%100==0?finishedCountValue/100:finishedCountValue/100 + 1));
            }
            fos = new FileOutputStream(backupRestorePropFileName);
            fos2 = new FileOutputStream(backupPropFileName);
            backupRestoreProp.store(fos, "BACKUP RESTORE PROPERTY FILE");
            backupProp.store(fos2,"BACKUP PROPERTY FILE");
            prop.put("backupRestorePropFile", new File(backupRestorePropFileName));
            prop.put("backupPropFile", new File(backupPropFileName));
        }
        catch(Exception ex){
            throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createpropertyfilefailed"), ex);
        }
        finally{
            // Close failures are only printed, so they do not turn a written file into a failed
            // backup.
            try{
                if(fos!=null)
                    fos.close();
                if(fos2!=null)
                    fos2.close();
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Progress reporter for the dump. It loops every 100 ms and ends when finishedSignal reaches
     * zero (reporting the full total), when terminateSignal reaches zero (reporting the current
     * count), or when finishedCount reaches tablesCount. Outside upgrade mode it redraws one
     * console line with a spinner; in upgrade mode it only updates statusMsg and the PPM progress
     * bar.
     */
    class AnimateThread implements Callable<Integer>{
        int tablesCount = 0 ;
        CountDownLatch terminateSignal;
        CountDownLatch finishedSignal;
        public AnimateThread(int tablesCount,CountDownLatch terminateSignal,CountDownLatch finishedSignal) {
            this.tablesCount = tablesCount;
            this.terminateSignal = terminateSignal;
            this.finishedSignal = finishedSignal;
        }
        
        @Override
        public Integer call() throws Exception {
            try{
                // x cycles 0, 1, 2 at the top of the loop and is reset at 3 after the sleep. The
                // extra charAt(x++) in a break branch therefore reaches at most index 3, the last
                // character.
                String anim= "|/-\\";
                int x=0;
                // The total is joined into the pattern as plain digits, while the finished count
                // is formatted by MessageFormat, which may add locale grouping such as 1,234.
                String processStr = " {0} out of "+tablesCount+" tables completed.";
                while(true){
                    if(!isUpgrade){
                        System.out.print("\r " + anim.charAt(x++)+(statusMsg = MessageFormat.format(processStr, finishedCount.get())));
                    }
                    // finishedSignal is checked first, so when both latches are at zero the full
                    // total is shown, not the partial count.
                    if(finishedSignal.getCount() == 0){
                        if(isUpgrade){
                            statusMsg = MessageFormat.format(processStr, tablesCount);
                        }
                        else{
                            System.out.print("\r " + anim.charAt(x++)+(statusMsg = MessageFormat.format(processStr, tablesCount)));
                            System.out.print("\n");
                        }
                        break;
                    }else if(terminateSignal.getCount() == 0){
                        if(isUpgrade){
                            statusMsg = MessageFormat.format(processStr, finishedCount.get());
                        }
                        else{
                            System.out.print("\r " + anim.charAt(x++)+(statusMsg = MessageFormat.format(processStr, finishedCount.get())));
                            System.out.print("\n");
                        }
                        break;
                    }
                    if(finishedCount.get()>= tablesCount){
                        if(isUpgrade){
                            statusMsg = MessageFormat.format(processStr, finishedCount.get());
                        }
                        else{
                            System.out.print("\r " + anim.charAt(x++)+(statusMsg = MessageFormat.format(processStr, finishedCount.get())));
                            System.out.print("\n");
                        }
                        break;
                    }
                    Thread.sleep(100);
                    if(x == 3){
                        x = 0 ;
                    }
                    if(isUpgrade){
                        // The division is done in int, so 7 of 30 tables gives 700 / 30 = 23.
                        // tablesCount 0 never gets here, because the finishedCount >= tablesCount
                        // check above breaks first.
                        int completedPercentage = (finishedCount.get() * 100) / tablesCount;
                        // The percentage is sent each pass only in upgrade mode; console output is
                        // skipped in that mode.
                        PPMPreCheckHandler.getInstance().showProgress("Backing up necessary configurations.", "Backup is currently in progress.", completedPercentage);
                        logger.log(Level.FINE, finishedCount.get() + " out of " + tablesCount + " tables completed.");
                    }
                }
            } catch(Exception ex) {
                logger.log(Level.FINE, "Error in AnimateThread : ", ex);
            }
            if(isUpgrade){
                // Runs after the loop ends for any reason, including an exception, and resets the
                // bar to 0 with the completed text.
                PPMPreCheckHandler.getInstance().showProgress("Backing up necessary configurations.", "Backup Completed.", 0);
            }
            return 0;
        }
    }
    /**
     * Read by the caller after doBackup to show why a run failed; empty when nothing set it.
     */
    String getErrorMsg() {
        return this.errMsg;
    }
    public String getStatusMsg(){
        return this.statusMsg;
    }

    /**
     * The connection is null when backupDB returned before opening it, for example when the server
     * was not running; then there is nothing to close. A close failure is only logged.
     */
    private void doCleanUp() {
        try {
            if(this.connection != null){
                this.connection.close();
            }
        }
        catch(SQLException ex) {
            this.logger.log(Level.FINE, "Exception : ", ex);
        }
    }

    /**
     * Cleanup runs after backupDB however it ended, since backupDB catches every Exception. The
     * result is the flag set inside backupDB.
     */
    boolean doBackup(Properties prop){
        this.backupDB(prop);
        this.doCleanUp();
        return this.isBackupSuccess;
    }

    /**
     * Uses the connection field, so it is only meaningful between the connection being opened in
     * backupDB and doCleanUp closing it.
     */
    protected boolean isCstoreExtensionPresentInDB() {
        return this.util.isCstoreExtensionPresentInDB(connection);
    }

    /**
     * Called once per run, after prop holds tablesList, dynTables, tableProps and password.
     * backupDB ignores the returned boolean, while a thrown BackupException's message becomes
     * errMsg.
     */
    abstract boolean dumpDataToFile(Properties prop) throws BackupException;

}
