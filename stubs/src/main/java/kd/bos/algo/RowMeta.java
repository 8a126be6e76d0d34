package kd.bos.algo;

/** Stand-in for the host platform: the column names of a DataSet, lower case. */
public class RowMeta {
    private final String[] fieldNames;

    RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
