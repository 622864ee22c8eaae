/*
 * Stand-in for the platform's transactions: requiresNew() opens a connection that the DB calls of
 * this thread share until the handle closes.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, CURRENT.get());
            CURRENT.set(connection);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static Connection currentConnection() {
        return CURRENT.get();
    }

    static void restore(Connection outer) {
        CURRENT.set(outer);
    }
}
