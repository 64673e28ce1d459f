/* Stand-in of the platform class, written from its callers in this project: the type of a
 * base-data entity such as bd_project. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
