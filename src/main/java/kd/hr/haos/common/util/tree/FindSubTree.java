/*
 * Builds a forest of FindSubNode objects from an id-to-data map and a child-to-parent map, then
 * walks it depth-first, calling an optional visitor after each node's children. create wires the
 * nodes once, setFindSubVisitor must be called before initSub for the walk to have any effect, and
 * get reads a node's data back afterwards. Nodes that only form a cycle among themselves have no
 * root and are never visited.
 */
package kd.hr.haos.common.util.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Tree built from child id to parent id links. initSub visits every node after its children (post-order), so a
 * visitor can sum each subtree into its root.
 */
public class FindSubTree<T> {

    private final Map<Long, FindSubNode<T>> nodeMap = new HashMap<>();

    private final List<FindSubNode<T>> roots = new ArrayList<>();

    private Consumer<FindSubNode<T>> findSubVisitor;

    private FindSubTree(Map<Long, Long> childToParent, Map<Long, T> idToData) {
        // Only ids in idToData become nodes; a parent id that is absent from it makes the child a
        // root.
        idToData.forEach((id, data) -> nodeMap.put(id, new FindSubNode<>(id, data)));
        for (FindSubNode<T> node : nodeMap.values()) {
            // A child with no entry looks up a null parent id and finds nothing, so it becomes a
            // root; a node naming itself as parent also becomes a root rather than its own child.
            FindSubNode<T> parent = nodeMap.get(childToParent.get(node.getId()));
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.getChildList().add(node);
            }
        }
    }

    public static <T> FindSubTree<T> create(Map<Long, Long> childToParent, Map<Long, T> idToData) {
        return new FindSubTree<>(childToParent, idToData);
    }

    public void setFindSubVisitor(Consumer<FindSubNode<T>> findSubVisitor) {
        this.findSubVisitor = findSubVisitor;
    }

    public void initSub() {
        // visited guards against handling any id twice during one walk.
        Set<Long> visited = new HashSet<>();
        for (FindSubNode<T> root : roots) {
            visit(root, visited);
        }
    }

    private void visit(FindSubNode<T> node, Set<Long> visited) {
        // Set.add returns false for an id already seen, which ends that branch.
        if (!visited.add(node.getId())) {
            return;
        }
        for (Node<T> child : node.getChildList()) {
            // Children are stored as Node, but the constructor only adds FindSubNode instances, so
            // the cast holds for the lists it built.
            visit((FindSubNode<T>) child, visited);
        }
        // With no visitor set, the walk still runs but changes nothing.
        if (findSubVisitor != null) {
            findSubVisitor.accept(node);
        }
    }

    public T get(Long id) {
        FindSubNode<T> node = nodeMap.get(id);
        return node == null ? null : node.getData();
    }
}
