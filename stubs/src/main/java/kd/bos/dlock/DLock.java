package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the host platform's distributed lock: named locks held within this JVM. */
public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean mine;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            mine = mine || HELD.add(key);
            return mine;
        }
    }

    public void lock() {
        synchronized (HELD) {
            while (!tryLock()) {
                try {
                    HELD.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (mine) {
                mine = false;
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
