package kd.bos.db;

/** Stand-in for the host platform: names a database route; every route here is the one H2 database. */
public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
