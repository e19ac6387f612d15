package jdbc;

/**
 * A backup failure whose message is meant for the user; backupDB makes it errMsg.
 */
public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
