/*
 * Runs the backup tool in config-only mode against a fresh home and opens the inner archive to
 * check what it holds. The archive must list just the configuration tables, and must leave out
 * data tables, the dynamic schema and the rrd tree. It also checks the mode flags in
 * Backuprestore.properties. The second test adds the upgrade (PPM) options. Progress goes to
 * standard output through showProgress, while the per-table and completion messages go only to the
 * BackUp_ log. The base build number decides whether the run works and whether FIPS_MODE is
 * written.
 */
package jdbc;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigBackupTest extends BackupTestSupport {

    @Test
    void configOnlyBackupLeavesOutDataTablesDynamicTablesAndRrd() throws Exception {
        Path home = newHome(PORT, DB);
        // An rrd file is created so that its absence from the archive shows that config mode drops
        // the tree, not that there was nothing to copy.
        Files.writeString(Files.createDirectories(home.resolve("conf/OpManager/rrd/dev1")).resolve("cpu.rrd"), "rrd");

        Run run = run(home, List.of(), "-isConfigAlone", "true");

        assertEquals(0, run.exitCode(), run.output());
        Map<String, String> inner = innerEntries(backupIn(home.resolve("backup")), null);
        // The whole list is compared, order included, so adding or removing a configuration table
        // changes this string.
        assertEquals("Device\nInterface\nMickeyTables\nNCMVersion\nConfigVersions\n", inner.get("backup/opmanager/tables.txt"));
        assertTrue(inner.containsKey("backup/opmanager/Device.csv"));
        assertFalse(inner.containsKey("backup/opmanager/CustomData_1.csv") || inner.containsKey("backup/opmanager/PollData_1.csv"));
        assertFalse(inner.containsKey("backup/opmanager/Dynamic_Tables_Schema.xml"));
        assertTrue(inner.keySet().stream().noneMatch(name -> name.startsWith("conf/OpManager/rrd/")));
        String restoreProps = inner.get("Backuprestore.properties");
        assertTrue(restoreProps.contains("BACKUP_MODE=CONFIG_DATA") && restoreProps.contains("HAS_RRD_BACKUP=false"), restoreProps);
    }

    @Test
    void upgradeBackupReportsProgressSkipsUpdaterTablesAndNeedsTheBaseBuild() throws Exception {
        Path home = newHome(PORT, DB);

        // skip.backup.tables=Device,Interface takes those two out of the five configuration
        // tables, which leaves only MickeyTables in tables.txt.
        Run run = run(home, List.of("-DisPPM=true", "-DBaseBuildNumber=127131", "-Dskip.backup.tables=Device,Interface"),
                "-isConfigAlone", "true", "-BACKUP_ID", "42");

        assertEquals(0, run.exitCode(), run.output());
        // showProgress prints title, message and percentage joined by spaces with a trailing "%",
        // so this text is a single progress call at 0.
        assertTrue(run.output().contains("Backing up necessary configurations. Backup Completed. 0%"));
        assertFalse(run.output().contains("tables completed.") || run.output().contains("Backup file successfully created"));
        // In upgrade mode the completion message is missing from the console, so it is looked for
        // in the BackUp_ log under home/logs.
        Path log = Files.list(home.resolve("logs")).filter(p -> p.getFileName().toString().startsWith("BackUp_")).findFirst().orElseThrow();
        assertTrue(Files.readString(log).contains("Backup file successfully created"));
        Map<String, String> outer = entries(backupIn(home.resolve("backup")), null);
        assertTrue(outer.get("Backup.properties").contains("ISUPGRADE_BACKUP=TRUE") && outer.get("Backup.properties").contains("BACKUP_ID=42"));
        Map<String, String> inner = innerEntries(backupIn(home.resolve("backup")), null);
        assertEquals("MickeyTables\n", inner.get("backup/opmanager/tables.txt"));
        String restoreProps = inner.get("Backuprestore.properties");
        assertTrue(restoreProps.matches("(?s).*TIME_TAKEN=\\d+.*") && restoreProps.contains("FIPS_MODE=not_enabled"), restoreProps);

        // With base build 127130 instead of 127131 the FIPS_MODE line is absent. The separate
        // destination keeps this archive apart from the first one.
        run = run(home, List.of("-DisPPM=true", "-DBaseBuildNumber=127130"), "-isConfigAlone", "true", "-BACKUP_ID", "43", "-destination", "older");
        assertEquals(0, run.exitCode(), run.output());
        assertFalse(innerEntries(backupIn(home.resolve("older")), null).get("Backuprestore.properties").contains("FIPS_MODE"));

        // Without BaseBuildNumber the upgrade run exits with 1, and the property-file error must
        // be the last line printed.
        run = run(home, List.of("-DisPPM=true"), "-isConfigAlone", "true", "-BACKUP_ID", "44", "-destination", "failed");
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().endsWith("Unable to create the backup property files.\n"), run.output());
    }
}
