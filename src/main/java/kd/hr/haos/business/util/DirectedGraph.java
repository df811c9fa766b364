/*
 * Stores a directed graph as an insertion-ordered map from each vertex to its ordered set of
 * targets, so vertices and targets iterate in the order they were added.
 */
package kd.hr.haos.business.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 有向图：顶点及其指向的顶点
 */
public class DirectedGraph<T> {

    private final Map<T, Set<T>> adjacency = new LinkedHashMap<>();

    public void addEdge(T from, T to) {
        adjacency.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
        // The target is registered with no outgoing edges so that getVertices includes it; a
        // repeated edge collapses in the set.
        adjacency.computeIfAbsent(to, k -> new LinkedHashSet<>());
    }

    public Set<T> getVertices() {
        return Collections.unmodifiableSet(adjacency.keySet());
    }

    public Set<T> getTargets(T vertex) {
        // An unknown vertex yields an empty set rather than null; for a known vertex the stored
        // set itself is returned.
        return adjacency.getOrDefault(vertex, Collections.emptySet());
    }
}
