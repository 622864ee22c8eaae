/*
 * Stand-in for the platform's database access, over JDBC on one H2 database whose URL is the
 * system property kd.db.url. The schema file is run on it when it is first opened. Calls made
 * on a thread inside TX.requiresNew() share that transaction's connection.
 */
package kd.bos.db;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {

    private static final Set<String> OPENED_URLS = new HashSet<>();

    public static synchronized Connection openConnection() throws SQLException {
        String url = System.getProperty("kd.db.url", "jdbc:h2:./example/cfm");
        Connection connection = DriverManager.getConnection(url);
        if (OPENED_URLS.add(url)) {
            RunScript.execute(connection, new InputStreamReader(DB.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
            connection.createStatement().execute("CREATE SEQUENCE IF NOT EXISTS kd_long_ids");
        }
        return connection;
    }

    /**
     * The algoKey and route arguments are ignored, so every query runs on the one H2 database,
     * while the platform picks the database by the route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        execute(sql, params, statement -> {
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Row row = new Row();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
        });
        return new DataSet(route, sql, rows);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        execute(sql, new Object[0], statement -> {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            statement.executeBatch();
        });
    }

    public static long[] genLongIds(String tableName, int count) {
        DataSet ids = queryDataSet("genLongIds", null, "SELECT NEXT VALUE FOR kd_long_ids AS id FROM SYSTEM_RANGE(1, ?)", count);
        long[] result = new long[count];
        int i = 0;
        for (Row row : ids) {
            result[i++] = row.getLong("id");
        }
        return result;
    }

    private interface StatementWork {
        void run(PreparedStatement statement) throws SQLException;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private static void execute(String sql, Object[] params, StatementWork work) {
        Connection txConnection = TX.currentConnection();
        try {
            Connection connection = txConnection != null ? txConnection : openConnection();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                work.run(statement);
            } finally {
                if (txConnection == null) {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
