/*
 * Lock-free counter that cycles through 1 to limit, updated by compare-and-swap on the index field
 * through its Unsafe offset.
 */
package in.net.talnomex.instinct.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiAccessIndexHandler {
	private long index = 1L;
	private final static Logger LOGGER = LoggerFactory.getLogger(MultiAccessIndexHandler.class);
	private final long limit;
	private final long INDEX_OFFSET;
	
	public MultiAccessIndexHandler(final long limit) {
        try {
			INDEX_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(MultiAccessIndexHandler.class.getDeclaredField("index"));
		} catch (NoSuchFieldException | SecurityException e) {
			LOGGER.error("exception during setting index offset", e);
			throw new RuntimeException("exception during setting index offset");
		}
		this.limit = limit;
	}

	public long getAndIncrement() {
        long current = UnsafeAccess.UNSAFE.getLongVolatile(this, INDEX_OFFSET);
        // Wraps after limit: with limit 3 the stored value goes 1, 2, 3, 1, and each call returns
        // the value before the step. A limit of 0 throws ArithmeticException here.
        long next = (current % limit) + 1L;
        while (!UnsafeAccess.UNSAFE.compareAndSwapLong(this, INDEX_OFFSET, current, next)) {
            current = UnsafeAccess.UNSAFE.getLongVolatile(this, INDEX_OFFSET);
            next = (current % limit) + 1L;
        }
        return current;
    }

    public long incrementAndGet() {
        // Returns the value getAndIncrement just stored; with limit 3, a returned 3 gives 1.
        return (getAndIncrement() % limit) + 1L;
    }
    
    public long get(){
    	return UnsafeAccess.UNSAFE.getLongVolatile(this, INDEX_OFFSET);
    }
}
