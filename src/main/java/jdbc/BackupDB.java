/*
 * Runs one database backup from the command line. main turns the -name value arguments and
 * conf/database_params.conf into one Properties object, hands it to doBackup, prints the backup
 * file's path or the error message, removes the scratch folder and exits with 0 or 1. The dump
 * step spreads the tables over a fixed pool in which every worker holds its own connection and
 * takes names from one shared queue. A separate task gets the table count and two latches: one is
 * counted down on the first failure and one on success. Each table becomes a UTF-8 CSV file with a
 * quoted header line and one line per row.
 */
package jdbc;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.PersistenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

/**
 * The backup program. Run in the product home: java jdbc.BackupDB [-destination DIR] [-isConfigAlone true]
 * [-threads N] [-bkp_Key KEY -bkp_Value VALUE] [-backupPasswordHint HINT] [-BACKUP_ID ID].
 * It dumps every table into a CSV file of its own.
 */
public class BackupDB extends AbstractBackupDB {

    /**
     * Relative to the working directory, so the program must be started in the product home; it is
     * read afresh on each call of loadDbProps.
     */
    private static final String DB_PARAMS = "conf" + File.separator + "database_params.conf";

    public static void main(String[] args) throws Exception {
        Properties options = new Properties();
        // Arguments are read in pairs and the first character of each name is dropped, so -threads
        // 4 becomes threads=4; an odd last argument is ignored, and a later duplicate name
        // overwrites an earlier one.
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.setProperty(args[i].substring(1), args[i + 1]);
        }
        BackupDBUtil util = BackupDBUtil.getInstance();
        // The name has one-second resolution and serves both the log and the backup, so two runs
        // started in the same second get the same name.
        String fileName = "BackUp_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        // Scratch folder for everything that goes into the backup; it is deleted after doBackup
        // returns.
        File backupDir = Files.createTempDirectory("BackupDB").toFile();
        File logFile = new File("logs", fileName + ".log");
        logFile.getParentFile().mkdirs();
        String destination = options.getProperty("destination", "backup");
        new File(destination).mkdirs();
        Logger logger = util.getLogger("BACKUPDB");
        FileHandler logHandler = new FileHandler(logFile.getPath());
        logHandler.setFormatter(new SimpleFormatter());
        logger.addHandler(logHandler);

        Properties dbProps = loadDbProps();
        // prop mixes strings with a File, a Properties, a Boolean and an Integer; getProperty
        // returns null for non-String values, so readers of backupDir, dbProps, isConfigAlone,
        // threads and logFile must use get.
        Properties prop = new Properties();
        prop.putAll(options);
        prop.put("backupDir", backupDir);
        prop.put("dbProps", dbProps);
        // Boolean.valueOf(null) is false, so leaving out -isConfigAlone gives false.
        prop.put("isConfigAlone", Boolean.valueOf(options.getProperty("isConfigAlone")));
        // threads is put only when given; a non-numeric value throws NumberFormatException before
        // any backup work starts.
        if (options.getProperty("threads") != null) {
            prop.put("threads", Integer.valueOf(options.getProperty("threads")));
        }
        prop.setProperty("fileName", fileName);
        prop.put("logFile", logFile);
        prop.setProperty("destination", destination);
        // The inner zip sits in the scratch folder under the same name as the final file in
        // destination, and the tests find it inside the outer zip by that name.
        prop.setProperty("innerZipFile", new File(backupDir, fileName + util.getExtension()).getPath());
        prop.setProperty("startTime", String.valueOf(System.currentTimeMillis()));
        String serverRole = BackupRestoreCommonUtil.getInstance().getServerRole();
        if (serverRole != null) {
            prop.setProperty("serverRole", serverRole);
        }
        // Only MS SQL Server gets sqlVersion; if it cannot be read, the key stays unset and the
        // backup goes on.
        if ("MSSQL".equalsIgnoreCase(dbProps.getProperty("dbServerName"))) {
            try {
                prop.setProperty("sqlVersion", String.valueOf(util.getSQLVersion(dbProps)));
            } catch (Exception ex) {
                logger.log(Level.INFO, "The SQL Server version is not known.", ex);
            }
        }

        BackupDB backupDB = new BackupDB();
        boolean success = backupDB.doBackup(prop);
        util.closeFileHandler(logger);
        // On failure only getErrorMsg is printed; on success the path is made canonical against
        // the working directory.
        System.out.println(success ? "Backup file: " + new File(destination, fileName + util.getExtension()).getCanonicalPath()
                : backupDB.getErrorMsg());
        // The scratch folder is removed on both outcomes, after the log handler is closed and
        // before the exit.
        OpmCommonUtil.deleteDirectory(backupDir.getPath());
        System.exit(success ? 0 : 1);
    }

    private static Properties loadDbProps() throws Exception {
        Properties dbProps = new Properties();
        try (InputStream in = new FileInputStream(DB_PARAMS)) {
            dbProps.load(in);
        }
        return dbProps;
    }

    /** Loads the foreign keys of the database into the persistence layer, for sortTables. */
    void initializeMickeyLite() throws Exception {
        // Opens its own connection from a fresh read of the params file and closes it before
        // returning.
        try (Connection connection = BackupRestoreCommonUtil.getInstance().getConnection(loadDbProps())) {
            DatabaseMetaData metaData = connection.getMetaData();
            for (String table : util.getAllTablesFromDB(connection)) {
                // getImportedKeys gives one row per column of each foreign key, so a key of
                // several columns passes the same table pair more than once.
                try (ResultSet rs = metaData.getImportedKeys(null, connection.getSchema(), table)) {
                    while (rs.next()) {
                        PersistenceUtil.addForeignKey(rs.getString("FKTABLE_NAME"), rs.getString("PKTABLE_NAME"));
                    }
                }
            }
        }
    }

    /**
     * Dumps each table of tablesList and dynTables into TABLE.csv in the data folder of backupDir: a header
     * of column names, then a line a row, every value in double quotes and NULL left empty.
     */
    @Override
    boolean dumpDataToFile(Properties prop) throws BackupException {
        // Fixed tables come first, then dynamic ones; the queue keeps that order, though with
        // several workers the tables finish in any order.
        List<String> tables = util.getTablesToBackup(prop);
        // tableProps maps a table to its comma-separated column list; without an entry the table
        // is read with SELECT *.
        Properties tableProps = (Properties) prop.getOrDefault("tableProps", new Properties());
        File dataDir = new File(backupDir, BackupDBUtil.DATA_DIR);
        dataDir.mkdirs();
        prop.put("opmDataBkpDir", dataDir);
        prop.setProperty("BACKUP_FORMAT", "CSV");

        Queue<String> queue = new ConcurrentLinkedQueue<>(tables);
        CountDownLatch terminateSignal = new CountDownLatch(1);
        CountDownLatch finishedSignal = new CountDownLatch(1);
        // One thread more than the number of workers, so the progress task never takes a worker's
        // place.
        ExecutorService pool = Executors.newFixedThreadPool(no_of_threads + 1);
        // Both latches start at one: the first failing worker counts down terminateSignal, and
        // finishedSignal is counted down only after every worker has returned normally.
        pool.submit(new AnimateThread(tables.size(), terminateSignal, finishedSignal));
        List<Future<Void>> workers = new ArrayList<>();
        for (int i = 0; i < no_of_threads; i++) {
            workers.add(pool.submit(worker(queue, tableProps, dataDir, terminateSignal)));
        }
        try {
            // Futures are awaited in submit order and the first failure found is rethrown, while
            // terminateSignal makes the other workers stop after their current table.
            for (Future<Void> worker : workers) {
                worker.get();
            }
            finishedSignal.countDown();
        } catch (InterruptedException | ExecutionException ex) {
            terminateSignal.countDown();
            // A worker's BackupException is passed up unchanged; an interrupt, whose getCause is
            // null, or any other cause is wrapped in the generic failure message.
            throw ex.getCause() instanceof BackupException ? (BackupException) ex.getCause()
                    : new BackupException(NmsUtil.GetString("dbmaintanence.backup.backupfailed"), ex);
        } finally {
            pool.shutdown();
            try {
                // Waits at most a minute for workers still finishing a table; an interrupt here is
                // kept as the thread's interrupt flag rather than thrown.
                pool.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /** A worker on its own connection: dumps tables from queue until it is empty or the dump is terminated. */
    private Callable<Void> worker(Queue<String> queue, Properties tableProps, File dataDir, CountDownLatch terminateSignal) {
        return () -> {
            // Kept outside the loop so the error names the table being dumped; it is null if
            // opening the connection itself fails.
            String table = null;
            try (Connection connection = BackupRestoreCommonUtil.getInstance().getConnection(dbProps)) {
                // The latch is checked before poll, so no table is taken off the queue once a dump
                // has failed.
                while (terminateSignal.getCount() > 0 && (table = queue.poll()) != null) {
                    dumpTable(connection, table, tableProps.getProperty(table), new File(dataDir, table + ".csv"));
                    // Counted only after the file has been fully written and closed.
                    finishedCount.incrementAndGet();
                }
            } catch (Exception ex) {
                terminateSignal.countDown();
                logger.log(Level.SEVERE, "Unable to back up table " + table, ex);
                // Throwing makes this worker's Future fail, and dumpDataToFile rethrows that
                // failure.
                throw new BackupException(MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.dumpfailed"), table, ex.getMessage()), ex);
            }
            return null;
        };
    }

    private void dumpTable(Connection connection, String table, String columns, File file) throws Exception {
        // With columns ID,NAME this selects "ID", "NAME" on PostgreSQL and [ID], [NAME] on MS SQL
        // Server; names are not trimmed, so a space after a comma stays inside the quotes.
        String select = columns == null ? "*"
                : Arrays.stream(columns.split(",")).map(c -> util.quote(c, dbServerName)).collect(Collectors.joining(", "));
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT " + select + " FROM " + util.quote(table, dbServerName));
             PrintWriter out = new PrintWriter(file, "UTF-8")) {
            int count = rs.getMetaData().getColumnCount();
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                values.add(csv(rs.getMetaData().getColumnName(i)));
            }
            // The header also goes through csv, so column names are quoted; lines end with a bare
            // newline on every platform.
            out.print(String.join(",", values) + "\n");
            while (rs.next()) {
                values.clear();
                for (int i = 1; i <= count; i++) {
                    // getString turns every column type into text; SQL NULL gives null, which csv
                    // writes as nothing.
                    values.add(csv(rs.getString(i)));
                }
                out.print(String.join(",", values) + "\n");
            }
        }
    }

    private static String csv(String value) {
        // A null becomes an empty field while an empty string becomes two quotes, so the two stay
        // apart; inner quotes are doubled, so core "one" is written as "core ""one""".
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
