/*
 * Builds object pools that create a new instance when empty and reset each instance on return.
 * Each pool wraps an androidx SynchronizedPool, so acquire and release can be called from several
 * threads. createListPool clears lists before they go back into the pool.
 */
package pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factory methods for various types of pools.
 *
 */
public abstract class FactoryPools {
    private static final String TAG = "FactoryPools";
    private static final int DEFAULT_LIST_POOL_SIZE = 20;

    public interface Factory {
		Object create();
	}

	public interface Resetter {
        void reset(Object object);
	}

	/**
	 * Pooled objects that implement this interface have their RecycleState updated on every
	 * acquire and release.
	 */
	public interface ArchiveHolder {
		RecycleState getArchive();
	}

    private static final Resetter noOpResetter = new Resetter() {
        @Override
        public void reset(Object object) {
            // NOOP
        }
    };

    private static Pools.Pool createPool(Pools.Pool pool, Factory factory) {
        return newFactoryPool(pool, factory, getNoOpResetter());
    }

    private static Pools.Pool newFactoryPool(Pools.Pool pool, Factory factory, Resetter resetter) {
        return new RecyclingPool(pool, factory, resetter);
    }

    private static Resetter getNoOpResetter() {
        return noOpResetter;
    }

    public static Pools.Pool createSized(int maxSize, Factory factory) {
        return createPool(new Pools.SynchronizedPool<>(maxSize), factory);
    }

    public static Pools.Pool createDefaultListPool() {
        return createListPool(DEFAULT_LIST_POOL_SIZE);
    }

    public static Pools.Pool createListPool(int maxSize) {
        // maxSize caps how many idle lists are kept; a list released into a full pool is not
        // stored.
        return newFactoryPool(new Pools.SynchronizedPool<>(maxSize), new Factory() {
            @Override
            public List create() {
                return new ArrayList();
            }
        }, new Resetter() {
            @Override
            public void reset(Object object) {
                List list = (List) object;
                clearList(list);
            }
            public void clearList(List list) {
                list.clear();
            }
        });
    }

    private static final class RecyclingPool implements Pools.Pool  {
        private final Pools.Pool pool;
        private final Factory factory;
        private final Resetter resetter;

        RecyclingPool(Pools.Pool pool, Factory factory, Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public Object acquire() {
            // An empty pool returns null, so the factory makes a fresh object. Nothing limits how
            // many objects are created, only how many are held idle.
            Object result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }
            // setRecycled is false while the object is checked out and true once it is released.
            if (result instanceof ArchiveHolder) {
                ((ArchiveHolder)result).getArchive().setRecycled(false);
            }
            return result;
        }

        @Override
        public boolean release(Object instance) {
            if (instance instanceof ArchiveHolder) {
                ((ArchiveHolder)instance).getArchive().setRecycled(true);
            }
            // Resets the instance before storing it, so the next acquire gets a cleared object.
            // Returns false when the pool is already full, and the instance is then dropped.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }
}
