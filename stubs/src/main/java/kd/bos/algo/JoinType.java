package kd.bos.algo;

/** Stand-in for the host platform: the kinds of DataSet join. */
public enum JoinType {
    INNER("inner join"), LEFT("left join");

    final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }
}
