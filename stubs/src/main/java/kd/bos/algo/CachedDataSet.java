package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Stand-in for the host platform: rows read once and kept under a cache id. */
public class CachedDataSet extends DataSet {
    private final String cacheId;
    private final RowMeta meta;
    private final List<Map<String, Object>> rows;

    CachedDataSet(String cacheId, RowMeta meta, List<Map<String, Object>> rows) {
        super(null, null);
        this.cacheId = cacheId;
        this.meta = meta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).collect(Collectors.toList()).iterator();
    }
}
