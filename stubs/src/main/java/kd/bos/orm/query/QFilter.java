// Stand-in of the platform's query filter, evaluated in memory against data objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern CONSTANT = Pattern.compile("-?\\d+(\\.\\d+)?|'.*'");

    private String property;
    private final String cp;
    private final Object value;
    /** True when the value names another field (field-to-field comparison). */
    private final boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
        this.expressValue = isExpressValue;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, expressValue);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public Object getOriginValue() {
        return value;
    }

    /** The nested filters in order; with recursive, the nests of nests follow each nest. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (recursive) {
                result.addAll(nest.filter.getNests(true));
            }
        }
        return result;
    }

    /** True when the object passes this filter and its nests, applied left to right. */
    public boolean matches(DynamicObject obj) {
        boolean result = matchesRoot(obj);
        for (QFilterNest nest : nests) {
            if (nest.isAnd()) {
                result = result && nest.filter.matches(obj);
            } else {
                result = result || nest.filter.matches(obj);
            }
        }
        return result;
    }

    public static boolean matchesAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchesRoot(DynamicObject obj) {
        List<Object> lefts;
        if (property != null && CONSTANT.matcher(property.trim()).matches() && !obj.containsProperty(property)) {
            lefts = Collections.singletonList(stripQuotes(property.trim()));
        } else {
            lefts = obj.getPathValues(property);
        }
        for (Object left : lefts) {
            Object right = expressValue ? obj.get(String.valueOf(value)) : value;
            if (test(left, right)) {
                return true;
            }
        }
        return false;
    }

    private static Object stripQuotes(String s) {
        return s.startsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    private boolean test(Object left, Object right) {
        left = plain(left);
        switch (cp) {
            case "=":
                return right != null && left != null && compare(left, plain(right)) == 0;
            case "!=":
            case "<>":
                return right != null && (left == null || compare(left, plain(right)) != 0);
            case ">":
                return left != null && right != null && compare(left, plain(right)) > 0;
            case ">=":
                return left != null && right != null && compare(left, plain(right)) >= 0;
            case "<":
                return left != null && right != null && compare(left, plain(right)) < 0;
            case "<=":
                return left != null && right != null && compare(left, plain(right)) <= 0;
            case "in":
                return left != null && inValues(left, right);
            case "not in":
                return right != null && (left == null || !inValues(left, right));
            case "like":
                return left != null && right != null && like(String.valueOf(left), String.valueOf(right));
            case "not like":
                return right != null && (left == null || !like(String.valueOf(left), String.valueOf(right)));
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private static boolean inValues(Object left, Object right) {
        for (Object r : values(right)) {
            Object p = plain(r);
            if (p != null && compare(left, p) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object right) {
        if (right == null) {
            return Collections.emptyList();
        }
        if (right instanceof Collection) {
            return (Collection<?>) right;
        }
        if (right instanceof Object[]) {
            return Arrays.asList((Object[]) right);
        }
        if (right.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(right);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(right, i));
            }
            return list;
        }
        return Collections.singletonList(right);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        return v;
    }

    /** Order of two field values for sorting: nulls first, then as filters compare them. */
    public static int compareValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** Compares values of mixed kinds: booleans with "1"/1/true, numbers with numeric text, dates with date text. */
    static int compare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
            } catch (IllegalArgumentException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op).append(' ').append(nest.filter);
        }
        return sb.append(')').toString();
    }

    /** A filter joined to another by and/or. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
