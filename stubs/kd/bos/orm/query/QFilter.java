// Stand-in for the host platform: a filter comparing the value at a path with "=", ids by their
// string form; and() and or() join another filter to this one.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("compare type " + cp);
        }
        this.property = property;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public boolean test(DynamicObject row) {
        return idOf(row.get(property)).equals(idOf(value)) && ands.stream().allMatch(filter -> filter.test(row))
                || ors.stream().anyMatch(filter -> filter.test(row));
    }

    private static String idOf(Object value) {
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
    }
}
