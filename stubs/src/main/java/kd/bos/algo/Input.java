package kd.bos.algo;

/** Stand-in for the host platform: a source of rows for Algo.createDataSet. */
public interface Input {
    DataSet toDataSet();
}
