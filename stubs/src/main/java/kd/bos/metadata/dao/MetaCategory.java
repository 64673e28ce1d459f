/* Stand-in of the platform enum, written from its callers in this project: the kinds of design metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
