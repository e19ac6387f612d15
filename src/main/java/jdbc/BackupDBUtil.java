package jdbc;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers of the backup: the log, the bundled database server, file copies, and the queries that list
 * and describe the tables to back up.
 */
public class BackupDBUtil {

    private static final BackupDBUtil INSTANCE = new BackupDBUtil();
    private static final char fs = File.separatorChar;
    /** The folder of the backup that holds the data files, tables.txt and Dynamic_Tables_Schema.xml. */
    static final String DATA_DIR = "backup" + fs + "opmanager";
    /** The bundled PostgreSQL under the product home: its pg_ctl and its cluster. */
    private static final String PG_CTL = "pgsql" + fs + "bin" + fs + "pg_ctl";
    private static final String PG_DATA = "pgsql" + fs + "data";
    private static final String CSTORE = "cstore_fdw";
    private static final String STATS_TABLE = "STATSDATA_DAILY";
    /** Column types of the schema conf that MS SQL Server and PostgreSQL name otherwise. */
    private static final Map<String, String> MSSQL_TYPES = Map.of("VARCHAR", "NVARCHAR", "DOUBLE", "FLOAT",
            "TIMESTAMP", "DATETIME2", "BOOLEAN", "BIT");
    private static final Map<String, String> POSTGRESQL_TYPES = Map.of("DOUBLE", "DOUBLE PRECISION");

    public static BackupDBUtil getInstance() {
        return INSTANCE;
    }

    public Logger getLogger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setLevel(Level.FINE);
        return logger;
    }

    public void closeFileHandler(Logger logger) {
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof FileHandler) {
                handler.close();
                logger.removeHandler(handler);
            }
        }
    }

    /** True when a TCP connection to hostName and port can be made. */
    public boolean checkConnection(String hostName, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostName, port), 5000);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** Starts the bundled PostgreSQL server on the port of the JDBC url and waits until it runs. */
    public void startDBServer(String url) throws Exception {
        pgCtl("-o", "-p " + new URI(url.substring("jdbc:".length())).getPort(), "start");
    }

    public void stopDBServer(String dbServerName) throws Exception {
        if ("POSTGRESQL".equals(dbServerName)) {
            pgCtl("-m", "fast", "stop");
        }
    }

    private void pgCtl(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(PG_CTL).getAbsolutePath(), "-D", new File(PG_DATA).getAbsolutePath(), "-w"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("logs" + fs + "pgsql.log"))).start();
        if (process.waitFor() != 0) {
            throw new BackupException("pg_ctl " + args[args.length - 1] + " exited with " + process.exitValue());
        }
    }

    public void copyFile(String source, String target) throws IOException {
        copyFile(source, target, false);
    }

    /** Copies a file or a whole folder. A missing source copies nothing; an existing file is kept unless replace. */
    public void copyFile(String source, String target, boolean replace) throws IOException {
        Path from = Paths.get(source);
        if (!Files.exists(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = Paths.get(target).resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else if (replace || !Files.exists(to)) {
                    Files.createDirectories(to.getParent());
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** False when the product settings record that the previous upgrade failed. */
    public boolean isPreviousUpgradeSuccess(Properties dbProps) throws IOException {
        return Boolean.parseBoolean(BackupRestoreCommonUtil.getInstance().getProductSettings().getProperty("previousUpgradeSuccess", "true"));
    }

    /** MS SQL Server: the database's compatibility level as a major version (130 gives 13). */
    public Long getInitialSQLversion(Properties dbProps) throws SQLException {
        try (Connection connection = BackupRestoreCommonUtil.getInstance().getConnection(dbProps);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT compatibility_level FROM sys.databases WHERE name = DB_NAME()")) {
            return rs.next() ? rs.getLong(1) / 10 : 0L;
        }
    }

    /** The server's major version. */
    public Long getSQLVersion(Properties dbProps) throws SQLException {
        try (Connection connection = BackupRestoreCommonUtil.getInstance().getConnection(dbProps)) {
            return (long) connection.getMetaData().getDatabaseMajorVersion();
        }
    }

    /** Trims the blanks around the INSTANCE values of the stats table, where the database holds it. */
    public void doInstanceTrimInStatsTable(Connection connection, String dbServerName) throws SQLException {
        if (!getAllTablesFromDB(connection).contains(STATS_TABLE)) {
            return;
        }
        String instance = quote("INSTANCE", dbServerName);
        String trimmed = "MSSQL".equals(dbServerName) ? "LTRIM(RTRIM(" + instance + "))" : "TRIM(" + instance + ")";
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE " + quote(STATS_TABLE, dbServerName) + " SET " + instance + " = " + trimmed);
        }
    }

    /** The tables of the connection's current schema (public on PostgreSQL, dbo on MS SQL Server). */
    public ArrayList<String> getAllTablesFromDB(Connection connection) throws SQLException {
        ArrayList<String> tables = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    /**
     * Adds the schema conf's fixed tables (TABLE NAME) to tableList, and returns its dynamic-table
     * templates (DYNAMIC_TABLE PREFIX COLUMNS), each name prefix with its columns.
     */
    public Map<String, String> getTablesFromDataBaseSchema(String schemaConf, Set<String> tableList) throws Exception {
        Map<String, String> templates = new LinkedHashMap<>();
        for (XMLNode node : new XMLDataReader(schemaConf, false).getRootChildNodes()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("TABLE")) {
                tableList.add((String) node.getAttribute("NAME"));
            } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("DYNAMIC_TABLE")) {
                templates.put((String) node.getAttribute("PREFIX"), (String) node.getAttribute("COLUMNS"));
            }
        }
        return templates;
    }

    /** The persistence tables, as the registry MickeyTables records them. */
    public Set<String> getAllMickyTables(Connection connection, String dbServerName) throws SQLException {
        return readNames(connection, "SELECT " + quote("TABLE_NAME", dbServerName) + " FROM " + quote("MickeyTables", dbServerName), new LinkedHashSet<>());
    }

    /** Drops from tableList the tables that the database does not hold. */
    public void checkTablesinDB(List<String> tablesInDB, Set<String> tableList, boolean ignoreCase) {
        tableList.removeIf(table -> tablesInDB.stream().noneMatch(t -> ignoreCase ? t.equalsIgnoreCase(table) : t.equals(table)));
    }

    /** True when the database is PostgreSQL with the cstore_fdw extension installed. */
    public boolean isCstoreExtensionPresentInDB(Connection connection) {
        try {
            return "PostgreSQL".equals(connection.getMetaData().getDatabaseProductName())
                    && !readNames(connection, "SELECT extname FROM pg_extension WHERE extname = ?", new ArrayList<>(), CSTORE).isEmpty();
        } catch (SQLException ex) {
            getLogger("BACKUPDB").log(Level.INFO, "Unable to look for the cstore extension.", ex);
            return false;
        }
    }

    /** The foreign tables of the cstore_fdw extension. */
    public List<String> getOpmCstoreTablesForBackup(Connection connection) throws SQLException {
        return readNames(connection, "SELECT c.relname FROM pg_foreign_table t JOIN pg_class c ON c.oid = t.ftrelid"
                + " JOIN pg_foreign_server s ON s.oid = t.ftserver JOIN pg_foreign_data_wrapper w ON w.oid = s.srvfdw"
                + " WHERE w.fdwname = ?", new ArrayList<>(), CSTORE);
    }

    /** Adds to metaTables the data tables that MetaTable lists (double quotes serve both servers). */
    public void getDynamicTablesFromMetaTableNew(Connection connection, Set<String> metaTables) throws SQLException {
        readNames(connection, "SELECT \"TABLE_NAME\" FROM \"MetaTable\"", metaTables);
    }

    /** Adds to dynamicTables the database's tables that a template's prefix names; returns each with its template's columns. */
    public Map<String, String> getDynamicTablesFromDB(List<String> tablesInDB, Set<String> dynamicTables, Map<String, String> templates) {
        Map<String, String> matches = new LinkedHashMap<>();
        for (String table : tablesInDB) {
            for (Map.Entry<String, String> template : templates.entrySet()) {
                if (table.startsWith(template.getKey())) {
                    matches.put(table, template.getValue());
                    dynamicTables.add(table);
                }
            }
        }
        return matches;
    }

    /** Writes, for each dynamic table, the CREATE TABLE statement of dbServerName that a restore runs. */
    public void writeDynTablesToXml(String fileName, Map<String, String> dynamicTables, String dbServerName) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) document.appendChild(document.createElement("DYNAMIC_TABLES"));
        Map<String, String> types = "MSSQL".equals(dbServerName) ? MSSQL_TYPES : POSTGRESQL_TYPES;
        for (Map.Entry<String, String> table : dynamicTables.entrySet()) {
            List<String> columns = new ArrayList<>();
            for (String column : table.getValue().split(",")) {
                String[] nameAndType = column.trim().split("\\s+", 2);
                String baseType = nameAndType[1].replaceAll("\\(.*", "");
                columns.add(quote(nameAndType[0], dbServerName) + " " + types.getOrDefault(baseType.toUpperCase(), baseType)
                        + nameAndType[1].substring(baseType.length()));
            }
            Element element = (Element) root.appendChild(document.createElement("TABLE"));
            element.setAttribute("NAME", table.getKey());
            element.setTextContent("CREATE TABLE " + quote(table.getKey(), dbServerName) + " (" + String.join(", ", columns) + ")");
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(new File(fileName)));
    }

    /** Each table that the database holds, with its columns in order, comma-separated. */
    public Map<String, String> getAllMickyTablesColumns(Connection connection, List<String> tables) throws SQLException {
        Map<String, String> tableColumns = new LinkedHashMap<>();
        DatabaseMetaData metaData = connection.getMetaData();
        String escape = metaData.getSearchStringEscape();
        for (String table : tables) {
            List<String> columns = new ArrayList<>();
            try (ResultSet rs = metaData.getColumns(null, connection.getSchema(), table.replace("_", escape + "_").replace("%", escape + "%"), "%")) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
            if (!columns.isEmpty()) {
                tableColumns.put(table, String.join(",", columns));
            }
        }
        return tableColumns;
    }

    /** Writes tablesList and then dynTables, a name a line, and puts the file into prop as tablesTxtFile. */
    public void writeTableNamesToFile(String fileName, Properties prop) throws IOException {
        Files.write(Paths.get(fileName), getTablesToBackup(prop));
        prop.put("tablesTxtFile", new File(fileName));
    }

    /** The tables of prop's tablesList and then of its dynTables; none where the database was empty. */
    List<String> getTablesToBackup(Properties prop) {
        List<String> tables = new ArrayList<>();
        for (String key : new String[]{"tablesList", "dynTables"}) {
            if (prop.get(key) != null) {
                tables.addAll((Collection<String>) prop.get(key));
            }
        }
        return tables;
    }

    /** Writes the custom fields (conf/CustomFields.properties) as XML into the backup's data folder. */
    public void createOpUtilsCustomFieldsToXml(Properties prop, String backupDirPath) throws IOException {
        File customFields = new File(FileConstants.CONF_DIR + "CustomFields.properties");
        if (customFields.exists()) {
            Properties fields = new Properties();
            try (InputStream in = new FileInputStream(customFields);
                 OutputStream out = new FileOutputStream(backupDirPath + fs + DATA_DIR + fs + "CustomFields.xml")) {
                fields.load(in);
                fields.storeToXML(out, "custom fields");
            }
        }
    }

    /** Copies the schema of the configuration framework (conf/ConfFW) into the backup. */
    public void doConfFWSchemaBackup(Properties prop, String backupDirPath, boolean isUpgrade) throws IOException {
        getLogger("BACKUPDB").log(isUpgrade ? Level.FINE : Level.INFO, "Backing up the configuration framework schema.");
        copyFile(FileConstants.CONF_DIR + "ConfFW", backupDirPath + fs + DATA_DIR + fs + "ConfFW");
    }

    public String getExtension() {
        return ".zip";
    }

    /** The identifier quoted for dbServerName: [name] on MS SQL Server, "name" on PostgreSQL. */
    String quote(String name, String dbServerName) {
        return "MSSQL".equals(dbServerName) ? "[" + name + "]" : "\"" + name + "\"";
    }

    private <T extends Collection<String>> T readNames(Connection connection, String sql, T names, String... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        }
        return names;
    }
}
