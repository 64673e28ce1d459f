/* Stand-in of the platform class, written from its callers in this project: lists the references to a base-data record. */
package kd.bos.basedataref;

import java.util.List;

import kd.bos.entity.BasedataEntityType;

public class BaseDataCheckRefrence {
    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue C.");
    }
}
