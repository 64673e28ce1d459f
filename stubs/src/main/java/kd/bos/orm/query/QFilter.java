/* Stand-in of the platform class, written from its callers in this project: a condition on a
 * property path ("project", "budgetstage.seqno", "investentry.projectno", "YEAR(year)"), joined to
 * others with and/or, which are applied from left to right. Operators: = != <> < > <= >= in,
 * "not in". Values compare as numbers when both are numbers (true/false count as 1/0), else as
 * text; a record or an enum constant compares by its key or its name. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path named by this filter and the filters joined to it. */
    void collectProperties(List<String> into) {
        into.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(into);
        }
    }

    /** Whether the filter holds, reading each property path through the resolver. */
    boolean test(Function<String, Object> resolver) {
        Object left = resolver.apply(property);
        boolean result = left != QueryRunner.NO_ROW && compare(left, cp, value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "=":
                return equal(left, right);
            case "!=":
            case "<>":
                return !equal(left, right);
            case "in":
                return values(right).stream().anyMatch(v -> equal(left, v));
            case "not in":
                return values(right).stream().noneMatch(v -> equal(left, v));
            case ">":
                return order(left, right) > 0;
            case "<":
                return order(left, right) < 0;
            case ">=":
                return order(left, right) >= 0;
            case "<=":
                return order(left, right) <= 0;
            default:
                throw new IllegalArgumentException("Operator " + cp + " is not supported.");
        }
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        return List.of(v);
    }

    /** The value as it is compared: a number, a date or a text. */
    static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return v;
        }
        return v == null ? "" : v.toString();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    private static boolean equal(Object left, Object right) {
        return order(left, right) == 0;
    }

    static int order(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
