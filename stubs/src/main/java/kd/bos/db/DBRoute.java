// Stand-in of the host platform, written from how this project calls it.
package kd.bos.db;

/** A database route; the stand-in has one database. */
public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
