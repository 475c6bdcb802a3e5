/*
 * Ring buffer over an Object array in which a null slot means free. push stores at the writer
 * index and poll takes from the reader index, each advancing its own index with an ordered write.
 * Neither index is changed by compare-and-swap, so only one thread may push and only one may poll
 * at a time.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.common.InstinctThreadBehavior.InstinctWaitBehavior;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.util.concurrent.locks.LockSupport;

class AsyncWorkerPool<E> extends AsyncTaskPool<E> {
    protected final Object[] buffer;
    
	public AsyncWorkerPool(ExchangeRuntime runtime, int capacity, InstinctWaitBehavior waitBehavior) {
    	super(runtime, capacity, waitBehavior);
    	// Uses the same rounding as the superclass, so the array size matches bufferCapacityMask.
    	int actualCapacity = calculateCapacity(capacity);
    	
        // Offsets are index & mask from BASE, so only slots 0 to capacity - 1 are used; the array
        // holds 64 more entries past them.
        buffer = new Object[actualCapacity + BUFFER_PAD * 2];
    }

    
    public boolean push(final E toPost) {
        final Object[] lElementBuffer = buffer;
        final long index = _writerIndex;
        long offset = BASE + (SCALE * (index & bufferCapacityMask));

        // A non-null slot still holds the element from one lap earlier, so the ring is full and
        // nothing changes.
        if (null != UnsafeAccess.UNSAFE.getObjectVolatile(lElementBuffer, offset)) {
            return false;
        }

        UnsafeAccess.UNSAFE.putOrderedLong(this, WRITER_OFFSET, index + 1);
        // poll tests the slot rather than the writer index, so the element becomes visible to it
        // only once this store lands.
        UnsafeAccess.UNSAFE.putOrderedObject(lElementBuffer, offset, toPost);
        return true;
    }

    public E poll() {
        final long index = _readerIndex;
        long offset = BASE + (SCALE * (index & bufferCapacityMask));
        final Object[] lElementBuffer = buffer;
        E e = getElementAtOffset(lElementBuffer, offset);
        // Nothing written here yet: the reader stays at this slot.
        if(e == null) {
            return null;
        }
        UnsafeAccess.UNSAFE.putOrderedLong(this, READER_OFFSET, index + 1);
        // Clearing the slot is what lets push reuse it on the next lap.
        UnsafeAccess.UNSAFE.putOrderedObject(lElementBuffer, offset, null);
        return e;
    }

	/**
	 * Outside PARK_WAIT, an empty slot gives null after a short park; PARK_WAIT loops, parking
	 * about 33.5 ms per try, until the thread is interrupted.
	 */
	protected E getElementAtOffset(final Object[] lElementBuffer, long offset) {
        E e;
        while (null == (e = (E) UnsafeAccess.UNSAFE.getObjectVolatile(lElementBuffer, offset))) {
           if(waitBehavior != InstinctWaitBehavior.PARK_WAIT || Thread.currentThread().isInterrupted()) {
        	   LockSupport.parkNanos(1024);
        	   return null;
           }
           // Each PARK_WAIT round calls ReflectionUtils.callGc before parking.
           ReflectionUtils.callGc();
           LockSupport.parkNanos(1 << 25);
        }
		return e;
	}
}
