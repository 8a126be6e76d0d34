package kd.bos.orm.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the host platform's query condition: "field op value" joined with AND/OR. It
 * compiles to SQL with JDBC parameters, and its text form (strings quoted) serves as an expression.
 */
public class QFilter {
    private final String field;
    private final String op;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op.trim().toLowerCase();
        // "in" with no set matches nothing, as an empty set does.
        this.value = value == null && "in".equals(this.op) ? Collections.emptyList() : value;
    }

    public QFilter and(String field, String op, Object value) {
        return and(new QFilter(field, op, value));
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{" AND ", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{" OR ", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** SQL text of this condition; columns come from the resolver, values go to params. */
    public String toSql(Function<String, String> columns, List<Object> params) {
        StringBuilder sb = new StringBuilder(columns.apply(field));
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            if (values.isEmpty()) {
                sb.setLength(0);
                sb.append("in".equals(op) ? "1=0" : "1=1");
            } else {
                sb.append(' ').append(op).append(" (").append(values.stream().map(v -> "?").collect(Collectors.joining(","))).append(')');
                params.addAll(values);
            }
        } else if (value == null) {
            sb.append("=".equals(op) ? " is null" : " is not null");
        } else {
            sb.append(' ').append(op).append(" ?");
            params.add(value);
        }
        for (Object[] n : nested) {
            sb.append(n[0]).append('(').append(((QFilter) n[1]).toSql(columns, params)).append(')');
        }
        return nested.isEmpty() ? sb.toString() : "(" + sb + ")";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(field).append(' ').append(op).append(' ');
        if (value instanceof Collection) {
            sb.append('(').append(((Collection<?>) value).stream().map(QFilter::text).collect(Collectors.joining(","))).append(')');
        } else {
            sb.append(text(value));
        }
        for (Object[] n : nested) {
            QFilter f = (QFilter) n[1];
            sb.append(n[0]).append(f.nested.isEmpty() ? f.toString() : "(" + f + ")");
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) + "'";
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }
}
