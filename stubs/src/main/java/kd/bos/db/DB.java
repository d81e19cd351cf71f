// Stand-in of the host platform, written from how this project calls it.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * SQL runs on an in-memory H2 database whose tables hold, at that moment, the rows of each
 * multi-select field for which the metadata names a table: fpkid, fentryid (the owning record's
 * key) and fbasedataid.
 */
public final class DB {

    private DB() {
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    /**
     * The route is ignored here, and only the multi-select tables exist, unlike the platform,
     * which runs the SQL on the database that the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (String typeName : Metadata.multiSelectTypes()) {
                String table = Metadata.multiSelectPart(typeName, 1);
                int dot = typeName.indexOf('.');
                if (table == null || typeName.indexOf('.', dot + 1) > 0) {
                    continue;
                }
                connection.createStatement().execute("create table if not exists " + table
                        + " (fpkid bigint, fentryid bigint, fbasedataid bigint)");
                try (PreparedStatement insert = connection.prepareStatement("insert into " + table + " values (?, ?, ?)")) {
                    for (DynamicObject record : Store.all(typeName.substring(0, dot))) {
                        for (DynamicObject row : record.getDynamicObjectCollection(typeName.substring(dot + 1))) {
                            insert.setLong(1, row.getLong("pkid"));
                            insert.setLong(2, record.getLong("id"));
                            insert.setLong(3, row.getLong("fbasedataid"));
                            insert.executeUpdate();
                        }
                    }
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
