/*
 * Gives the tests one in-memory H2 database. The static block points kd.db.url at it, exec runs
 * statements in order on one connection, and value reads the first column of a query's first row.
 */
package kd.tmc.cfm.mservice;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.DB;

/**
 * The tests' in-memory H2 database, reached by the code through the DB stand-in.
 */
public final class TestDb {

    static {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so rows
        // outlive each call. Each @BeforeEach calls exec first, which sets the property before any
        // DB call reads it.
        System.setProperty("kd.db.url", "jdbc:h2:mem:cfm;DB_CLOSE_DELAY=-1");
    }

    private TestDb() {
    }

    public static void exec(String... statements) throws SQLException {
        try (Connection connection = DB.openConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    public static Object value(String query) throws SQLException {
        try (Connection connection = DB.openConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            // An empty result and a NULL column both give null.
            return resultSet.next() ? resultSet.getObject(1) : null;
        }
    }
}
