/*
 * Immutable half-open date range with overlap, containment, intersection and subtraction; of
 * validates its inputs, while intersection and subtract use the private constructor because their
 * results already meet those checks.
 */
package kd.hr.haos.common.util;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 日期区间：包含开始日期，不包含结束日期 [start, end)
 */
public final class LocalDateRange {

    private final LocalDate start;
    private final LocalDate end;

    private LocalDateRange(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
    }

    public static LocalDateRange of(LocalDate startInclusive, LocalDate endExclusive) {
        Objects.requireNonNull(startInclusive, "startInclusive");
        Objects.requireNonNull(endExclusive, "endExclusive");
        // Equal start and end is allowed and gives an empty range.
        if (endExclusive.isBefore(startInclusive)) {
            throw new IllegalArgumentException("End date must be on or after start date");
        }
        return new LocalDateRange(startInclusive, endExclusive);
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEnd() {
        return end;
    }

    public boolean isEmpty() {
        return start.equals(end);
    }

    /** 两个区间有共同的日期 */
    public boolean overlaps(LocalDateRange other) {
        // Strict comparisons mean touching ranges such as Jan 1–Mar 1 and Mar 1–May 1 do not
        // overlap.
        return start.isBefore(other.end) && other.start.isBefore(end);
    }

    /** 本区间完全包含另一区间 */
    public boolean encloses(LocalDateRange other) {
        return !other.start.isBefore(start) && !other.end.isAfter(end);
    }

    /** 两区间的交集，不相交时抛出异常 */
    public LocalDateRange intersection(LocalDateRange other) {
        LocalDate newStart = start.isAfter(other.start) ? start : other.start;
        LocalDate newEnd = end.isBefore(other.end) ? end : other.end;
        // Touching ranges pass this check and yield an empty range, e.g. Jan 1–Mar 1 with Mar
        // 1–May 1 gives Mar 1/Mar 1; only ranges with a gap between them throw.
        if (newEnd.isBefore(newStart)) {
            throw new IllegalArgumentException("Ranges do not connect: " + this + " and " + other);
        }
        return new LocalDateRange(newStart, newEnd);
    }

    /** 本区间减去给定区间后剩余的区间，按开始日期排序 */
    public List<LocalDateRange> subtract(List<LocalDateRange> others) {
        List<LocalDateRange> sorted = others.stream().filter(this::overlaps)
                .sorted(Comparator.comparing(LocalDateRange::getStart)).collect(Collectors.toList());
        List<LocalDateRange> result = new ArrayList<>();
        // The cursor marks the first date not yet covered; each overlapping range, in start order,
        // adds the gap before it and moves the cursor to its end if that is later. Example: Jan
        // 1–Dec 1 minus Mar 1–May 1 and Apr 1–Jun 1 gives Jan 1–Mar 1 and Jun 1–Dec 1.
        LocalDate cursor = start;
        for (LocalDateRange other : sorted) {
            if (other.start.isAfter(cursor)) {
                result.add(new LocalDateRange(cursor, other.start));
            }
            if (other.end.isAfter(cursor)) {
                cursor = other.end;
            }
        }
        if (cursor.isBefore(end)) {
            result.add(new LocalDateRange(cursor, end));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalDateRange)) {
            return false;
        }
        LocalDateRange other = (LocalDateRange) obj;
        return start.equals(other.start) && end.equals(other.end);
    }

    @Override
    public int hashCode() {
        // XOR of the two date hashes keeps hashCode consistent with equals.
        return start.hashCode() ^ end.hashCode();
    }

    @Override
    public String toString() {
        return start + "/" + end;
    }
}
