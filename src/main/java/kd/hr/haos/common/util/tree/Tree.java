/*
 * Orders the ids of an id-to-parent-id map breadth-first, so each id comes after its parent; the
 * map is kept as given and read afresh on each call.
 */
package kd.hr.haos.common.util.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 由 id -> 上级id 构成的森林
 */
public class Tree {

    private final Map<Long, Long> idVsPidMap;

    public Tree(Map<Long, Long> idVsPidMap) {
        this.idVsPidMap = idVsPidMap;
    }

    /**
     * 按层遍历：上级在前、下级在后，只含 map 中的 id；上级不在 map 中的 id 为根
     */
    public List<Long> levelTraverse() {
        Map<Long, List<Long>> pidVsChildren = new HashMap<>(idVsPidMap.size());
        List<Long> level = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : idVsPidMap.entrySet()) {
            Long pid = entry.getValue();
            // An id is a root when its parent is null, outside the map, or itself; for example
            // {2->1, 3->2} gives root 2 and the order [2, 3].
            if (pid == null || !idVsPidMap.containsKey(pid) || pid.equals(entry.getKey())) {
                level.add(entry.getKey());
            } else {
                pidVsChildren.computeIfAbsent(pid, key -> new ArrayList<>()).add(entry.getKey());
            }
        }
        Set<Long> result = new LinkedHashSet<>(idVsPidMap.size());
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long id : level) {
                // The LinkedHashSet keeps first-seen order, and the add check stops an id's
                // children from being queued twice; ids linked only in a cycle, such as {1->2,
                // 2->1}, have no root and are left out of the result.
                if (result.add(id)) {
                    next.addAll(pidVsChildren.getOrDefault(id, new ArrayList<>(0)));
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }
}
