/*
 * Nodes linked into a forest: a node goes under the node whose id equals its parent id, and is a root
 * when no node has that id. Nodes keep the order in which they were given.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tree {
    private final List<TreeNode> roots = new ArrayList<>();

    public Tree(List<TreeNode> nodes) {
        Map<Object, TreeNode> byId = new LinkedHashMap<>();
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentId() == null ? null : byId.get(node.getParentId());
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
    }

    public List<TreeNode> getAllRootNode() {
        return roots;
    }
}
