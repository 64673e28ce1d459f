/* Stand-in of the platform class, written from its callers in this project: real SQL on one
 * in-memory H2 database per route. A route's database is set up on first use from the resource
 * db/<route>.sql when there is one; the meta route also gets t_meta_mainentityinfo, one row per
 * entity schema (fid = entity number, ftablename = its table, fpkfieldname = "fid"). */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection(route).prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i].getValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Runs a statement that changes rows, with its values as parameters. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection(route).prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.execute();
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    static synchronized Connection connection(DBRoute route) throws SQLException, IOException {
        Connection c = CONNECTIONS.get(route.getRouteKey());
        if (c == null) {
            c = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/" + route.getRouteKey() + ".sql");
                 Statement st = c.createStatement()) {
                if (in != null) {
                    st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                if (route.getRouteKey().equals(DBRoute.meta.getRouteKey())) {
                    st.execute("create table t_meta_mainentityinfo (fid varchar(100), ftablename varchar(100), fpkfieldname varchar(30))");
                    try (PreparedStatement ps = c.prepareStatement("insert into t_meta_mainentityinfo values (?, ?, 'fid')")) {
                        for (String number : EntityMetadataCache.getAllEntityNumbers()) {
                            ps.setString(1, number);
                            ps.setString(2, DataStore.table(EntityMetadataCache.getDataEntityType(number)));
                            ps.executeUpdate();
                        }
                    }
                }
            }
            CONNECTIONS.put(route.getRouteKey(), c);
        }
        return c;
    }
}
