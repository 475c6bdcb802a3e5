/*
 * Abstract base for a ring buffer: it rounds the requested capacity up to a power of two and keeps
 * the mask used to wrap indexes. It also resolves the Unsafe offsets of the writer and reader
 * index fields, so subclasses can update them with ordered writes. Subclasses own the element
 * array.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.common.InstinctThreadBehavior.InstinctWaitBehavior;

abstract class AsyncTaskPool<E> {
    protected static final int BASE = UnsafeAccess.UNSAFE.ARRAY_OBJECT_BASE_OFFSET;
    protected static final int SCALE = UnsafeAccess.UNSAFE.ARRAY_OBJECT_INDEX_SCALE;
    protected static final int BUFFER_PAD = 32;
    
    protected long _writerIndex;
    protected long _readerIndex;

    protected final long READER_OFFSET;
    protected final long WRITER_OFFSET;
    protected final long bufferCapacityMask;
    protected final InstinctWaitBehavior waitBehavior;
    protected final ExchangeRuntime runtime;
    
    protected int calculateCapacity(int nBufferCapacity) {
		// Powers of two pass through unchanged; other values round up. For 5,
		// numberOfLeadingZeros(4) is 29, giving 1 << 3 = 8. Zero gives 1 << 32, which Java shifts
		// as 1 << 0 = 1.
		return (Integer.bitCount(nBufferCapacity) == 1)?nBufferCapacity:1 << (32 - Integer.numberOfLeadingZeros(nBufferCapacity - 1));
	}
    
    public AsyncTaskPool(ExchangeRuntime runtime_, int capacity, InstinctWaitBehavior waitBehavior_) {
    	this.runtime = runtime_;
    	int actualCapacity = calculateCapacity(capacity);
        // With capacity 8 the mask is 7, so index 13 maps to slot 13 & 7 = 5.
        this.bufferCapacityMask = actualCapacity - 1;
        this.waitBehavior = waitBehavior_;
        
        try {
           // The offsets are taken on AsyncTaskPool.class, where the fields are declared, so they
           // hold for every subclass instance.
           WRITER_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(AsyncTaskPool.class.getDeclaredField("_writerIndex"));
        } catch (final NoSuchFieldException e) {
           throw new RuntimeException(e);
        }

        try {
           READER_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(AsyncTaskPool.class.getDeclaredField("_readerIndex"));
        } catch (final NoSuchFieldException e) {
           throw new RuntimeException(e);
        }
    }
}
