/*
 * Stream collectors over data objects, keyed by their boid field.
 */
package kd.hr.haos.common.util;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据对象的常用收集器
 */
public class DyCollectors {

    private DyCollectors() {
    }

    public static Collector<DynamicObject, ?, Set<Long>> toBoIdSet() {
        // Collects boids into a set, so duplicate boids collapse to one.
        return Collectors.mapping(dy -> dy.getLong("boid"), Collectors.toSet());
    }

    /**
     * boid -> 数据对象，boid 重复时保留第一个
     */
    public static Collector<DynamicObject, ?, Map<Long, DynamicObject>> toBoIdVsDy() {
        // With no map supplier the result is a HashMap, so the stream's order is not kept.
        return Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy, (dy1, dy2) -> dy1);
    }
}
