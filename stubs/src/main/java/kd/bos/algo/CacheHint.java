package kd.bos.algo;

import java.util.concurrent.TimeUnit;

/** Stand-in for the host platform: how long a cached DataSet is kept (kept for the JVM's life here). */
public class CacheHint {
    public void setTimeout(long timeout, TimeUnit unit) {
    }
}
