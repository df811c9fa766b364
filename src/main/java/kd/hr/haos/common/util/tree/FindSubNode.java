package kd.hr.haos.common.util.tree;

/**
 * The node handed to the visitor of FindSubTree: its data and its direct children.
 */
public class FindSubNode<T> extends Node<T> {

    /**
     * Adds no state to Node; the type only marks the nodes of FindSubTree.
     */
    public FindSubNode(Long id, T data) {
        super(id, data);
    }
}
