/* Stand-in of the platform class, written from its callers in this project: reads design metadata. */
package kd.bos.metadata.dao;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue J.");
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue J.");
    }
}
