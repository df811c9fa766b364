// Stand-in of the platform's query row: values by column name (case-insensitive) or index; SQL NULL reads as 0 for the number getters.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Row {

    private final List<String> columns;
    private final Object[] values;

    Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    private int index(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        // "t.fid" style names match the column label after the last dot
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return index(name.substring(dot + 1));
        }
        throw new IllegalArgumentException("no column " + name.toUpperCase(Locale.ROOT) + " in " + columns);
    }

    public Object get(String name) {
        return values[index(name)];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public Integer getInteger(String name) {
        return getLong(name).intValue();
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return new Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
        }
        if (v instanceof java.time.LocalDate) {
            return new Date(java.sql.Date.valueOf((java.time.LocalDate) v).getTime());
        }
        throw new IllegalArgumentException("column " + name + " is not a date: " + v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(columns.get(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
