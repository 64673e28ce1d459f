/* Stand-in of the platform class, written from its callers in this project: reads design metadata.
 * An entity's design id is the fid of its row in t_meta_mainentityinfo (here its number). */
package kd.bos.metadata.dao;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return DB.query(DBRoute.meta, "select fid from t_meta_mainentityinfo where fid = ?",
                new SqlParameter[]{new SqlParameter("fid", Types.VARCHAR, number)}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The entity's design metadata, or null when no entity has the id. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        String number = getIdByNumber(id, category);
        return number == null ? null : new EntityMetadata(number);
    }
}
