/*
 * Stand-in for the platform's database route. Every route reaches the one H2 database of DB.
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
