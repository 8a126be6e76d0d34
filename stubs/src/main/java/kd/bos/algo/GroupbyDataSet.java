package kd.bos.algo;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Stand-in for the host platform: a grouping being built; sum and max add columns, finish() gives the DataSet. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String keys;
    private final StringBuilder aggregates = new StringBuilder();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.keys = Arrays.stream(fields).map(DataSet::q).collect(Collectors.joining(", "));
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.append(", sum(").append(DataSet.q(field)).append(") as ").append(DataSet.q(alias));
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.append(", max(").append(DataSet.q(field)).append(") as ").append(DataSet.q(field));
        return this;
    }

    public DataSet finish() {
        return new DataSet("select " + keys + aggregates + " from (" + source.sql + ") t group by " + keys, source.params);
    }
}
