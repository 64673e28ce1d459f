/*
 * A link table of pushed bills: the database route it lives in and its name.
 */
package kd.pmgt.pmbs.business.utils;

public class AssociatedTableModel {
    private final String routeKey;
    private final String tableName;

    public AssociatedTableModel(String routeKey, String tableName) {
        this.routeKey = routeKey;
        this.tableName = tableName;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getTableName() {
        return tableName;
    }
}
