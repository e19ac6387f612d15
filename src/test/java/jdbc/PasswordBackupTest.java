/*
 * Encrypts a password with openssl under a key, then passes the key, the encrypted value and a
 * hint to the backup tool. It checks that the hint lands in Backup.properties and that every file
 * entry of the inner zip is encrypted. The inner zip must open with the plain password and must
 * throw a ZipException for a wrong one.
 */
package jdbc;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PasswordBackupTest extends BackupTestSupport {

    @Test
    void keyAndValueLockTheInnerZipWithTheirPassword() throws Exception {
        Path home = newHome(PORT, DB);
        // openssl writes one Base64 line holding "Salted__", the salt and the cipher text.
        // decryptWithKey reverses this with the same key and PBKDF2 settings.
        Process openssl = new ProcessBuilder("sh", "-c", "printf %s 'S3cret pass' | openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:backupkey").start();
        String value = new String(openssl.getInputStream().readAllBytes()).trim();
        // The output is read fully before waitFor, so the exit code is checked only after openssl
        // has finished writing.
        assertEquals(0, openssl.waitFor());

        Run run = run(home, List.of(), "-bkp_Key", "backupkey", "-bkp_Value", value, "-backupPasswordHint", "the usual");

        assertEquals(0, run.exitCode(), run.output());
        File backup = backupIn(home.resolve("backup"));
        assertTrue(entries(backup, null).get("Backup.properties").contains("HINT=the usual"));
        List<FileHeader> headers = new ZipFile(innerZip(backup)).getFileHeaders();
        // Directory entries are skipped because only file entries carry encryption.
        assertTrue(headers.stream().filter(header -> !header.isDirectory()).allMatch(FileHeader::isEncrypted));
        assertTrue(innerEntries(backup, "S3cret pass").get("Backuprestore.properties").contains("BACKUP_MODE=ALL"));
        // Opening with a different password must fail rather than return entries.
        assertThrows(ZipException.class, () -> innerEntries(backup, "wrong pass"));
    }
}
