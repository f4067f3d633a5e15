/*
 * Stand-in for the platform's TreeNode: a node of a tree, found by id among its descendants.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String id;

    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    /**
     * This node or the descendant with that id, or null.
     */
    public TreeNode getTreeNode(String id) {
        if (this.id.equals(id)) {
            return this;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
