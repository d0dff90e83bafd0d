/*
 * Stand-in for the host platform's query filter: one condition on a field; only "=" is known.
 */
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public boolean matches(DynamicObject record) {
        // Any sign other than "=" throws in this stub. The platform's QFilter also takes signs
        // such as "in", ">" and "like".
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("stand-in QFilter knows only \"=\", not " + cp);
        }
        Object actual = record.get(property);
        return actual != null && value != null
                ? String.valueOf(actual).equals(String.valueOf(value)) : Objects.equals(actual, value);
    }
}
