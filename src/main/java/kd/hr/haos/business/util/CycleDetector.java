/*
 * Finds the cycles of a DirectedGraph with Tarjan's strongly connected components algorithm. The
 * first call to getVerticesInCycles runs the search from every unvisited vertex. It keeps the
 * components that form a cycle: those with more than one vertex, or a single vertex with an edge
 * to itself. Later calls, including containsCycle, reuse that cached list, so edges added to the
 * graph after the first call are not seen.
 */
package kd.hr.haos.business.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 有向图环检测：找出图中的强连通分量，含环的分量（多于一个顶点或有自环）即为环上的顶点集合
 */
public class CycleDetector<T> {

    private final DirectedGraph<T> graph;
    /**
     * Stays null until the first query, then holds the cached result.
     */
    private List<List<T>> cycles;

    public CycleDetector(DirectedGraph<T> graph) {
        this.graph = graph;
    }

    public boolean containsCycle() {
        return !getVerticesInCycles().isEmpty();
    }

    /**
     * @return 每个环（强连通分量）上的顶点
     */
    public Collection<List<T>> getVerticesInCycles() {
        if (cycles == null) {
            cycles = new ArrayList<>();
            // cycles must exist before run, because visit adds components to it directly.
            new Tarjan().run();
        }
        return cycles;
    }

    private class Tarjan {
        /**
         * index is a vertex's discovery order; low is the smallest index it can reach through tree
         * edges plus one edge to a vertex still on the stack.
         */
        private final Map<T, Integer> index = new HashMap<>();
        private final Map<T, Integer> low = new HashMap<>();
        private final Deque<T> stack = new ArrayDeque<>();
        private final Set<T> onStack = new HashSet<>();
        private int counter;

        void run() {
            for (T v : graph.getVertices()) {
                if (!index.containsKey(v)) {
                    visit(v);
                }
            }
        }

        private void visit(T v) {
            index.put(v, counter);
            low.put(v, counter);
            counter++;
            stack.push(v);
            onStack.add(v);
            for (T w : graph.getTargets(v)) {
                if (!index.containsKey(w)) {
                    visit(w);
                    // After the recursive visit, a child's low value can pull the parent's value
                    // down, which puts both in one component.
                    low.put(v, Math.min(low.get(v), low.get(w)));
                } else if (onStack.contains(w)) {
                    // An edge to a vertex still on the stack points into the current component, so
                    // that vertex's index bounds low; edges into components that are already
                    // finished are ignored.
                    low.put(v, Math.min(low.get(v), index.get(w)));
                }
            }
            // v is the root of its component when low equals index. Example: for edges a->b and
            // b->a, b takes low 0 from a, a keeps low 0 equal to its index, and popping down to a
            // yields the component [b, a].
            if (low.get(v).equals(index.get(v))) {
                List<T> component = new ArrayList<>();
                T w;
                do {
                    w = stack.pop();
                    onStack.remove(w);
                    component.add(w);
                } while (!w.equals(v));
                // A single-vertex component is reported only with a self-loop, so an isolated
                // vertex or a chain end is not a cycle.
                if (component.size() > 1 || graph.getTargets(v).contains(v)) {
                    cycles.add(component);
                }
            }
        }
    }
}
