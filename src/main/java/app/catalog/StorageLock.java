/*
 * Shares one read-write lock and remembers, per thread, the last Lock handed out, so that
 * releaseCurrent or close can unlock it. acquireLock releases that previous lock first and stores
 * the new one, but never calls lock() itself, so callers lock the returned Lock.
 */
package app.catalog;

import java.io.Closeable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StorageLock implements Closeable {
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final ThreadLocal<Lock> threadLock = new ThreadLocal<>();

    public static Lock writeLock() {
        return acquireLock(false);
    }

    public static Lock acquireLock(boolean readLock) {
        try {
            Lock newLock = readLock ? rwLock.readLock() : rwLock.writeLock();
            if (newLock == null) return null;
            releaseCurrent();
            threadLock.set(newLock);
            return newLock;
        }
        catch (Exception ignored) {}
        return null;
    }

    public static void releaseCurrent() {
        try {
            Lock lock = threadLock.get();
            if (lock != null) {
                lock.unlock();
            }
        }
        catch (Exception ignored) {}
        // remove runs even when unlock throws, so the thread keeps no stale entry.
        threadLock.remove();
    }

    public static void releaseLock(Lock lock) {
        if (lock == null) return;
        try {
            lock.unlock();
        } catch (Exception ignored) {}
    }

    @Override
    public void close() {
        releaseCurrent();
    }
}
