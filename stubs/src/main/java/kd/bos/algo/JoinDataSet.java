package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Stand-in for the host platform: a join being built; on() adds a key pair, finish() gives the DataSet. */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> on = new ArrayList<>();
    private String select;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add("l." + DataSet.q(leftField) + " is not distinct from r." + DataSet.q(rightField));
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        select = Stream.concat(Arrays.stream(leftFields).map(f -> "l." + DataSet.q(f) + " as " + DataSet.q(f)),
                Arrays.stream(rightFields).map(f -> "r." + DataSet.q(f) + " as " + DataSet.q(f))).collect(Collectors.joining(", "));
        return this;
    }

    public DataSet finish() {
        List<Object> params = new ArrayList<>(left.params);
        params.addAll(right.params);
        return new DataSet("select " + select + " from (" + left.sql + ") l " + type.sql + " (" + right.sql + ") r on "
                + String.join(" and ", on), params);
    }
}
