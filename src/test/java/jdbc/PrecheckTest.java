/*
 * Covers the checks that refuse a backup before it starts. A database that is neither running nor
 * a local PostgreSQL is refused. So is a home whose product.properties records a failed upgrade or
 * an unfinished migration. A bundled PostgreSQL cluster is started only for the run and stopped
 * again whether the run succeeds or is refused. When the bundled server cannot be started at all,
 * the tool exits with 200 and leaves a log in the destination.
 */
package jdbc;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrecheckTest extends BackupTestSupport {

    @Test
    void serverThatIsNotRunningAndNotLocalPostgresqlIsRefused() throws Exception {
        Path home = newHome(PORT, DB);
        // The .invalid name never resolves, so isResourceLocalHost is false, and the server is
        // reported as not running rather than started.
        Files.writeString(home.resolve("conf/database_params.conf"), "dbServerName=POSTGRESQL\nhostName=no-such-host.invalid\nport=5432\n"
                + "url=jdbc:postgresql://no-such-host.invalid:5432/db\nusername=postgres\n");
        Run run = run(home, List.of());
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("The POSTGRESQL database server on no-such-host.invalid is not running."), run.output());

        // MSSQL on localhost is still refused, since only a local PostgreSQL is started by the
        // tool. loginTimeout=2 keeps the connection attempt to two seconds.
        Files.writeString(home.resolve("conf/database_params.conf"), "dbServerName=MSSQL\nhostName=localhost\nport=55435\n"
                + "url=jdbc:sqlserver://localhost:55435;databaseName=db;loginTimeout=2\nusername=sa\n");
        run = run(home, List.of());
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("The MSSQL database server on localhost is not running."), run.output());
    }

    @Test
    void recordedUpgradeFailureAndPendingMigrationRefuseTheBackup() throws Exception {
        Path home = newHome(PORT, DB);
        // setProductSetting appends, so a later call leaves earlier lines in place.
        setProductSetting(home, "previousUpgradeSuccess=false");
        Run run = run(home, List.of());
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("The previous upgrade was not successful."), run.output());
        // The refusal text must end the output, so nothing is printed after it.
        assertTrue(run.output().strip().endsWith("in the OpManager directory for further assistance."), run.output());

        // The file now holds both previousUpgradeSuccess values. Reaching the migration message
        // shows that the later line is the one read.
        setProductSetting(home, "previousUpgradeSuccess=true\npgMigrationCompleted=false");
        run = run(home, List.of());
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Historical data migration is in progress."), run.output());
        assertTrue(run.output().strip().endsWith("Please try again once the migration is complete."), run.output());
    }

    @Test
    void bundledServerIsStartedForTheRunAndStoppedAfterwards() throws Exception {
        // The bundled cluster gets a port of its own, one above PORT, which the other homes use.
        int port = PORT + 1;
        Path home = newHome(port, "postgres");
        makeCluster(home, port);
        setProductSetting(home, "previousUpgradeSuccess=false");
        Run run = run(home, List.of());
        assertEquals(1, run.exitCode(), run.output());
        // Even a refused run must leave the bundled server stopped, so no connection is accepted
        // on its port.
        assertFalse(BackupDBUtil.getInstance().checkConnection("localhost", port));

        setProductSetting(home, "previousUpgradeSuccess=true");
        run = run(home, List.of());
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(backupIn(home.resolve("backup")).exists());
        // After a successful run the server is stopped again as well.
        assertFalse(BackupDBUtil.getInstance().checkConnection("localhost", port));

        // With the pgsql folder deleted the bundled server cannot start. The tool exits with 200,
        // and its log must still be written into the failed destination.
        OpmCommonUtil.deleteDirectory(home.resolve("pgsql").toString());
        run = run(home, List.of(), "-destination", "failed");
        assertEquals(200, run.exitCode(), run.output());
        assertTrue(Files.list(home.resolve("failed")).anyMatch(file -> file.toString().endsWith(".log")));
    }

    private static void setProductSetting(Path home, String settings) throws Exception {
        Files.writeString(home.resolve("conf/OpManager/product.properties"), settings + "\n", StandardOpenOption.APPEND);
    }
}
