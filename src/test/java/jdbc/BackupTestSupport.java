/*
 * Test helpers that start one PostgreSQL cluster on port 55433 when the class is first used, fill
 * a database with fixture tables, and run BackupDB as a child java process in throwaway product
 * homes. The fake home mirrors the bundled layout of pgsql/bin/pg_ctl and pgsql/data, so the
 * relative paths the product uses reach the test server. After a run, backupIn finds the single
 * zip, innerZip pulls out the zip stored inside it, and entries reads every entry as text for
 * assertions.
 */
package jdbc;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the program as its own process in product homes made for the tests, against a PostgreSQL
 * server that this class starts once from Debian's binaries, in a cluster of its own.
 */
abstract class BackupTestSupport {

    /**
     * The port is fixed, so it must be free on the test machine; newHome and sql both connect to
     * it.
     */
    static final int PORT = 55433;
    static final String DB = "backupdb";
    private static final Path SERVER_HOME;

    static {
        // Runs once per JVM when the class is first initialised; any failure becomes
        // ExceptionInInitializerError, and every later use of the class then fails with
        // NoClassDefFoundError.
        try {
            SERVER_HOME = newDir("pgserver");
            makeCluster(SERVER_HOME, PORT);
            pgCtl(SERVER_HOME, "start");
            // The hook stops the server at JVM exit; pgCtl throws only unchecked exceptions, which
            // a Runnable permits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> pgCtl(SERVER_HOME, "stop")));
            // Dropping first lets a database left on the same port by an earlier run be replaced.
            sql("postgres", "DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB);
            // In the fixtures, Device holds a value with double quotes and a NULL for the CSV
            // rules, and Interface references Device so there is a foreign key. STATSDATA_DAILY
            // has a padded INSTANCE for the trim, and PollData_1 and PollData_2 are left out of
            // MickeyTables.
            sql(DB, "CREATE TABLE \"MickeyTables\" (\"TABLE_NAME\" VARCHAR(100))",
                    "CREATE TABLE \"MetaTable\" (\"TABLE_NAME\" VARCHAR(100))",
                    "CREATE TABLE \"Device\" (\"ID\" INT PRIMARY KEY, \"NAME\" VARCHAR(50))",
                    "CREATE TABLE \"Interface\" (\"ID\" INT PRIMARY KEY, \"DEVICE_ID\" INT REFERENCES \"Device\"(\"ID\"))",
                    "CREATE TABLE \"CustomData_1\" (\"ID\" INT)",
                    "CREATE TABLE \"Event\" (\"ID\" INT)",
                    "CREATE TABLE \"NCMVersion\" (\"ID\" INT)",
                    "CREATE TABLE \"ConfigVersions\" (\"ID\" INT)",
                    "CREATE TABLE \"AaaAccHttpSession\" (\"ID\" INT)",
                    "CREATE TABLE \"STATSDATA_DAILY\" (\"INSTANCE\" VARCHAR(50))",
                    "CREATE TABLE \"PollData_1\" (\"ID\" BIGINT, \"VAL\" DOUBLE PRECISION)",
                    "CREATE TABLE \"PollData_2\" (\"ID\" BIGINT)",
                    "INSERT INTO \"MickeyTables\" VALUES ('Interface'), ('MickeyTables'), ('MetaTable'), ('Device'),"
                            + " ('CustomData_1'), ('Event'), ('NCMVersion'), ('ConfigVersions'), ('AaaAccHttpSession')",
                    "INSERT INTO \"MetaTable\" VALUES ('CustomData_1')",
                    "INSERT INTO \"Device\" VALUES (1, 'core \"one\"'), (2, NULL)",
                    "INSERT INTO \"Interface\" VALUES (10, 1)",
                    "INSERT INTO \"STATSDATA_DAILY\" VALUES ('  cpu  ')",
                    "INSERT INTO \"PollData_1\" VALUES (7, 2.5)");
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** A folder that the postgres user can pass through. */
    static Path newDir(String prefix) throws IOException {
        // createTempDirectory gives an owner-only folder on POSIX systems; widening it lets the
        // postgres user reach the cluster inside when the tests run as root.
        return Files.setPosixFilePermissions(Files.createTempDirectory(prefix), PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    /**
     * Makes home/pgsql as the product bundles it: bin/pg_ctl, here a wrapper that runs Debian's pg_ctl
     * (as the postgres user when run as root, for pg_ctl refuses root), and the cluster data on port.
     */
    static void makeCluster(Path home, int port) throws Exception {
        // Takes the last version folder in string order; if /usr/lib/postgresql is missing, list
        // returns null and the sort throws.
        String[] versions = new File("/usr/lib/postgresql").list();
        Arrays.sort(versions);
        String pgCtl = "/usr/lib/postgresql/" + versions[versions.length - 1] + "/bin/pg_ctl";
        Path wrapper = Files.createDirectories(home.resolve("pgsql/bin")).resolve("pg_ctl");
        // The wrapper checks the user id on each call, so it works whether or not the tests run as
        // root.
        Files.writeString(wrapper, "#!/bin/sh\n[ \"$(id -u)\" = 0 ] && exec runuser -u postgres -- " + pgCtl + " \"$@\"\nexec " + pgCtl + " \"$@\"\n");
        wrapper.toFile().setExecutable(true);
        Path data = Files.createDirectories(home.resolve("pgsql/data"));
        if ("root".equals(System.getProperty("user.name"))) {
            // Under root, initdb runs as postgres and so needs postgres to own the data folder.
            Files.setOwner(data, data.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
        }
        // Trust authentication with the superuser postgres is what lets sql and newHome's params
        // connect with an empty password.
        pgCtl(home, "initdb", "-o", "--auth=trust -U postgres");
        // Appended after initdb has written postgresql.conf, so these later settings override the
        // defaults; the socket goes to /tmp and the server listens only on localhost.
        Files.writeString(data.resolve("postgresql.conf"), "port = " + port + "\nunix_socket_directories = '/tmp'\n"
                + "listen_addresses = 'localhost'\n", java.nio.file.StandardOpenOption.APPEND);
    }

    static void pgCtl(Path home, String... args) {
        // -w makes pg_ctl wait until the server has started or stopped, so the server is ready
        // when this returns.
        List<String> command = new ArrayList<>(List.of(home.resolve("pgsql/bin/pg_ctl").toString(), "-D", home.resolve("pgsql/data").toString(), "-w"));
        command.addAll(Arrays.asList(args));
        try {
            if (new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("server.log").toFile())).start().waitFor() != 0) {
                throw new IllegalStateException("pg_ctl " + Arrays.toString(args) + " failed");
            }
        } catch (IOException | InterruptedException ex) {
            // Checked exceptions are wrapped so the method can run inside the shutdown hook's
            // lambda.
            throw new IllegalStateException(ex);
        }
    }

    static void sql(String db, String... statements) throws Exception {
        // Each call opens and closes its own connection; statements run in order with autocommit,
        // so a failing one leaves the earlier ones applied.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:" + PORT + "/" + db, "postgres", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** A product home: the repository's conf, with database_params.conf pointing at port and db. */
    static Path newHome(int port, String db) throws Exception {
        Path home = newDir("home");
        // Copies the conf folder of the test's working directory, then overwrites
        // database_params.conf, which Files.writeString truncates first.
        BackupDBUtil.getInstance().copyFile("conf", home.resolve("conf").toString());
        // dbServerName is lowercase here; BackupDBUtil.quote compares against MSSQL, so
        // identifiers get double quotes.
        Files.writeString(home.resolve("conf/database_params.conf"), "dbServerName=postgresql\nhostName=localhost\nport=" + port
                + "\nurl=jdbc:postgresql://localhost:" + port + "/" + db + "\nusername=postgres\npassword=\n");
        return home;
    }

    /** Runs the program in home with the JVM options and program options; returns its exit code and output. */
    static Run run(Path home, List<String> jvmOptions, String... options) throws Exception {
        // Uses the same JVM and classpath as the test, so the child sees the compiled program and
        // its libraries.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add("jdbc.BackupDB");
        command.addAll(Arrays.asList(options));
        // The working directory is home, so the program's relative paths such as conf, logs,
        // backup and pgsql resolve inside it.
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    record Run(int exitCode, String output) {
    }

    /** The one zip in folder. */
    static File backupIn(Path folder) {
        File[] zips = folder.toFile().listFiles((dir, name) -> name.endsWith(".zip"));
        // Exactly one zip is required; listFiles returns null for a missing folder, which also
        // fails here.
        if (zips == null || zips.length != 1) {
            throw new AssertionError("expected one backup in " + folder + ": " + Arrays.toString(zips));
        }
        return zips[0];
    }

    /** Every entry of zip, name to text, opened with password (null for none). */
    static Map<String, String> entries(File zip, String password) throws IOException {
        // A TreeMap orders entries by name, so comparisons do not depend on the order inside the
        // zip.
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zipFile = new ZipFile(zip, password == null ? null : password.toCharArray())) {
            for (FileHeader header : zipFile.getFileHeaders()) {
                entries.put(header.getFileName(), new String(zipFile.getInputStream(header).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** The inner zip of the outer backup zip, extracted. */
    static File innerZip(File outerZip) throws IOException {
        Path extracted = Files.createTempDirectory("outer");
        // The outer zip holds the inner one under the outer file's own name, because BackupDB
        // names both fileName plus the extension; the outer zip is opened without a password.
        new ZipFile(outerZip).extractFile(outerZip.getName(), extracted.toString());
        return extracted.resolve(outerZip.getName()).toFile();
    }

    static Map<String, String> innerEntries(File outerZip, String password) throws IOException {
        // The password applies to the inner zip only; each call extracts into a new temporary
        // folder.
        return entries(innerZip(outerZip), password);
    }
}
