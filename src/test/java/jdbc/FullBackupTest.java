/*
 * Checks a full backup run with two threads. BackUp.conf skips one dynamic table, and the home
 * holds an rrd tree of 51 device folders plus meta.xml. The outer archive must hold only the inner
 * zip and Backup.properties. The inner zip must carry every backed-up table in the order from the
 * parent-first sort, quoted CSV, the dynamic table schema, config files, the log and every rrd
 * file with its own content. The second test uses the backupElsewhere helper to cover how the rrd
 * tree is handled. That covers a probe server with a time-series database, a failover shared
 * folder, SKIP_RRD_BACKUP, and a home with no rrd folder.
 */
package jdbc;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FullBackupTest extends BackupTestSupport {

    @Test
    void fullBackupHoldsEveryTableInParentOrderWithTheRrdTree() throws Exception {
        Path home = newHome(PORT, DB);
        // The table is named in lower case here, yet PollData_2.csv is absent later, so skip names
        // match regardless of case.
        Files.writeString(home.resolve("conf/BackUp.conf"), "<BACKUP><SKIP_BACKUP TABLES=\"polldata_2\"/></BACKUP>");
        Path rrd = Files.createDirectories(home.resolve("conf/OpManager/rrd"));
        Files.writeString(rrd.resolve("meta.xml"), "<rrd/>");
        // Each of the 51 files has distinct content, so the later loop proves every file was
        // copied to its own path rather than merely counted.
        for (int i = 1; i <= 51; i++) {
            Files.writeString(Files.createDirectories(rrd.resolve("dev" + i)).resolve("cpu.rrd"), "data" + i);
        }

        Run run = run(home, List.of(), "-destination", "backup", "-threads", "2");

        assertEquals(0, run.exitCode(), run.output());
        // The count of 10 matches the ten names in tables.txt below, so the skipped PollData_2 is
        // not counted.
        assertTrue(run.output().contains("10 out of 10 tables completed."), run.output());
        assertTrue(run.output().contains("Backup file successfully created"), run.output());
        assertTrue(run.output().contains("Adding Backup file to Whitelist is successful"), run.output());
        File backup = backupIn(home.resolve("backup"));
        // The inner zip is stored under the same name as the backup file itself, beside
        // Backup.properties, with nothing else at the top level.
        assertEquals(Set.of(backup.getName(), "Backup.properties"), entries(backup, null).keySet());
        Map<String, String> inner = innerEntries(backup, null);
        String restoreProps = inner.get("Backuprestore.properties");
        for (String line : List.of("BACKUP_MODE=ALL", "BACKUP_FORMAT=CSV", "DBSERVERNAME=POSTGRESQL", "WEBSERVERNAME=Tomcat",
                "ProductEdition=Free", "FILES_COUNT=1", "HAS_RRD_BACKUP=true", "RRD_BACKUP_SOURCE=HOME_DIR")) {
            assertTrue(restoreProps.contains(line), line + " in " + restoreProps);
        }
        // The order must match exactly. A change in the recorded foreign keys or in the set of
        // tables changes it, because parents are placed before their children and other tables
        // keep their listed order.
        assertEquals("STATSDATA_DAILY\nDevice\nInterface\nMickeyTables\nMetaTable\nCustomData_1\nEvent\nNCMVersion\nConfigVersions\nPollData_1\n",
                inner.get("backup/opmanager/tables.txt"));
        assertTrue(inner.get("backup/opmanager/Dynamic_Tables_Schema.xml").contains(
                "CREATE TABLE \"PollData_1\" (\"ID\" BIGINT, \"POLLID\" BIGINT, \"TTIME\" BIGINT, \"VAL\" DOUBLE PRECISION, \"INSTANCE\" VARCHAR(100))"));
        // Every header and value is quoted, an embedded quote is doubled, and a null value is
        // written as nothing after the comma, as for row 2.
        assertEquals("\"ID\",\"NAME\"\n\"1\",\"core \"\"one\"\"\"\n\"2\",\n", inner.get("backup/opmanager/Device.csv"));
        assertEquals("\"INSTANCE\"\n\"cpu\"\n", inner.get("backup/opmanager/STATSDATA_DAILY.csv"));
        assertEquals("\"ID\",\"VAL\"\n\"7\",\"2.5\"\n", inner.get("backup/opmanager/PollData_1.csv"));
        // Both tables must stay out of the archive; PollData_2 is missing because of the
        // SKIP_BACKUP entry in BackUp.conf.
        assertFalse(inner.containsKey("backup/opmanager/AaaAccHttpSession.csv"));
        assertFalse(inner.containsKey("backup/opmanager/PollData_2.csv"));
        // The run's own log is matched by pattern because its name varies between runs.
        assertTrue(inner.keySet().stream().anyMatch(name -> name.matches("BackUp_.*\\.log")), inner.keySet().toString());
        assertTrue(inner.containsKey("conf/BackUp.conf") && inner.containsKey("conf/OpManager/product.properties"));
        assertTrue(inner.containsKey("conf/OpManager/rrd/meta.xml"));
        for (int i = 1; i <= 51; i++) {
            assertEquals("data" + i, inner.get("conf/OpManager/rrd/dev" + i + "/cpu.rrd"));
        }
    }

    @Test
    void rrdTreeIsLeftOutOrTakenFromTheSharedFolderAndProbeFilesAreAdded() throws Exception {
        Path home = newHome(PORT, DB);
        Path homeRrd = Files.createDirectories(home.resolve("conf/OpManager/rrd/dev1"));
        Files.writeString(homeRrd.resolve("cpu.rrd"), "home");
        // Appending serverRole=PROBE makes the tool also pack bin/TrayIcon.exe and
        // conf/wrapper.conf and record SERVER_ROLE=PROBE.
        Files.writeString(home.resolve("conf/OpManager/product.properties"), "serverRole=PROBE\n", StandardOpenOption.APPEND);
        Files.writeString(Files.createDirectories(home.resolve("bin")).resolve("TrayIcon.exe"), "icon");
        Files.writeString(home.resolve("conf/wrapper.conf"), "wrapper");

        // With the time-series database enabled as POSTGRESQL, the home rrd tree is left out even
        // though dev1/cpu.rrd exists.
        Map<String, String> inner = backupElsewhere(home, List.of("-Dtsdb.enabled=true", "-Dtsdb.type=POSTGRESQL"), false);
        assertEquals("icon", inner.get("bin/TrayIcon.exe"));
        assertEquals("wrapper", inner.get("conf/wrapper.conf"));
        assertTrue(inner.get("Backuprestore.properties").contains("SERVER_ROLE=PROBE"));

        Path shared = newDir("shared");
        Files.writeString(Files.createDirectories(shared.resolve("conf/OpManager/rrd/dev2")).resolve("cpu.rrd"), "shared");
        // ITOMFosUtil reads these three system properties. With failover on and migration done,
        // the tree is copied from the shared folder, so only dev2 appears and the home's dev1 does
        // not.
        inner = backupElsewhere(home, List.of("-Dfos.enabled=true", "-Dfos.sharedFolderMigrationCompleted=true", "-Dfos.sharedFolder=" + shared), true);
        assertTrue(inner.get("Backuprestore.properties").contains("RRD_BACKUP_SOURCE=SHARED_FOLDER"));
        assertEquals("shared", inner.get("conf/OpManager/rrd/dev2/cpu.rrd"));
        assertFalse(inner.containsKey("conf/OpManager/rrd/dev1/cpu.rrd"));

        // SKIP_RRD_BACKUP set to true leaves the tree out and records HAS_RRD_BACKUP=false.
        Files.writeString(home.resolve("conf/BackUp.conf"), "<BACKUP><SKIP_RRD_BACKUP VALUE=\"true\"/></BACKUP>");
        backupElsewhere(home, List.of(), false);
        // With an empty BackUp.conf and the home rrd folder deleted, the run still succeeds and
        // reports no rrd backup.
        Files.writeString(home.resolve("conf/BackUp.conf"), "<BACKUP/>");
        OpmCommonUtil.deleteDirectory(homeRrd.toString());
        backupElsewhere(home, List.of(), false);
    }

    /** Backs up to a folder outside home, which is not whitelisted; checks whether the rrd tree is in it. */
    private static Map<String, String> backupElsewhere(Path home, List<String> jvmOptions, boolean hasRrd) throws Exception {
        Path destination = newDir("elsewhere");
        Run run = run(home, jvmOptions, "-destination", destination.toString());
        assertEquals(0, run.exitCode(), run.output());
        // No whitelist message of any kind may appear, neither success nor failure.
        assertFalse(run.output().contains("Whitelist"));
        Map<String, String> inner = innerEntries(backupIn(destination), null);
        assertTrue(inner.get("Backuprestore.properties").contains("HAS_RRD_BACKUP=" + hasRrd));
        // Checks that the property and the actual archive entries agree, so a tree copied despite
        // HAS_RRD_BACKUP=false also fails.
        assertEquals(hasRrd, inner.keySet().stream().anyMatch(name -> name.startsWith("conf/OpManager/rrd/")));
        return inner;
    }
}
