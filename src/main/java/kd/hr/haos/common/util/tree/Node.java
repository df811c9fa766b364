package kd.hr.haos.common.util.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node holding the data of one id and its child nodes.
 */
public class Node<T> {

    private final Long id;

    private final T data;

    private final List<Node<T>> childList = new ArrayList<>();

    public Node(Long id, T data) {
        this.id = id;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public T getData() {
        return data;
    }

    /**
     * Returns the live list; FindSubTree builds the tree by adding to it directly.
     */
    public List<Node<T>> getChildList() {
        return childList;
    }
}
