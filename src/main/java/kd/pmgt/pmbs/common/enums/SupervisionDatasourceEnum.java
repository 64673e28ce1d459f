/*
 * Where a supervision record came from.
 */
package kd.pmgt.pmbs.common.enums;

public enum SupervisionDatasourceEnum {
    SYSTEM;
}
