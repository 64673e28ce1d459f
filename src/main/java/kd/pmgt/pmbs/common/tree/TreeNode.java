/*
 * A node of a Tree: its id, the id of its parent (null or 0 for a root), the data it carries and its
 * children in the order they were added.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final Object id;
    private final Object parentId;
    private final Object data;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(Object id, Object parentId, Object data) {
        this.id = id;
        this.parentId = parentId;
        this.data = data;
    }

    public Object getId() {
        return id;
    }

    public Object getParentId() {
        return parentId;
    }

    public Object getData() {
        return data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
