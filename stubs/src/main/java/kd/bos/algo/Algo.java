package kd.bos.algo;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's DataSet engine: unions inputs, and keeps cached DataSets by id. */
public class Algo {
    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        DataSet first = inputs[0].toDataSet();
        return inputs.length == 1 ? first : first.union(Arrays.stream(inputs).skip(1).map(Input::toDataSet).toArray(DataSet[]::new));
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CACHE.get(cacheId);
    }

    /** Closes this thread's open DataSets; they hold no resources here, and cached results stay. */
    public static void closeAllDataSet() {
    }
}
