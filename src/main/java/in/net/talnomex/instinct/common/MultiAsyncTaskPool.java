/*
 * Bounded queue of AsyncTaskHolder objects for many producers and, in multi-consume mode, many
 * readers. Each slot has a sequence number in bufferIndex. A slot is free for writer position w
 * when its sequence equals w, and filled when it equals w + 1. A reader frees it for the next lap
 * by setting it to position + capacity. Producers and readers claim positions by compare-and-swap
 * on the index fields through Unsafe offsets. init either starts the ThreadManager or runs one
 * thread directly.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.channel.IChannel;
import in.net.talnomex.instinct.common.InstinctThreadBehavior.InstinctWaitBehavior;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

public class MultiAsyncTaskPool<E> implements IAsyncTaskPool<E> {
    private static final int BASE = UnsafeAccess.UNSAFE.ARRAY_OBJECT_BASE_OFFSET;
    private static final int SCALE = UnsafeAccess.UNSAFE.ARRAY_OBJECT_INDEX_SCALE;
    private static final int LONG_BASE = UnsafeAccess.UNSAFE.ARRAY_LONG_BASE_OFFSET;
    private static final int LONG_SCALE = UnsafeAccess.UNSAFE.ARRAY_LONG_INDEX_SCALE;
    private static final int BUFFER_PAD = 32;
    private static final int SIZE_CACHE_LINE_PADDING = 64;
    

    
    
    private final int bufferCapacity;
    private final int bufferCapacityMask;
    
    /**
     * These are final with constant initializers, yet changed through WRITER_OFFSET and
     * READER_OFFSET. Java compiles plain reads of such constants to 0, so every access must go
     * through Unsafe.
     */
    private final long writerIndex = 0L;
    private final long readerIndex = 0L;

    private final AsyncTaskHolder<E>[] buffer;
    private final long[] bufferIndex;
    
    private final long WRITER_OFFSET;
    private final long READER_OFFSET;
    
    private final InstinctWaitBehavior waitBehavior;
    private final boolean multiConsume;
    
    private static MultiAsyncTaskPool shareTaskPoolRef = null;
    private static final WriteLock lock = new ReentrantReadWriteLock().writeLock();
	private final ThreadManager threadManager;
	private final ExchangeRuntime runtime;
	private Thread executor;
    

    public void init() {
		if(multiConsume) {
			threadManager.init();	
			threadManager.start();
		} else {
			// Thread.run is called rather than start, so whatever that thread runs executes on the
			// caller of init before init returns.
			this.executor = threadManager.getApplicationThread(this, false);
			executor.run();
		}
	}

	public void destroy() {
		if(threadManager != null)
			threadManager.shutdown();
		if(executor != null)
			executor.interrupt();//TODO::need to stop. think naive impl.
	}
	
	@SuppressWarnings("unchecked")
	public MultiAsyncTaskPool(final ExchangeRuntime runtime_, final boolean multiConsume_, final int nBufferCapacity, final InstinctWaitBehavior waitBehavior_) {
    	this.runtime = runtime_;
		this.threadManager = new ThreadManager(runtime_, this);
		this.multiConsume = multiConsume_;
		// Same rounding as AsyncTaskPool.calculateCapacity: 10 becomes 16, with mask 15.
		this.bufferCapacity = (Integer.bitCount(nBufferCapacity) == 1)?nBufferCapacity:1 << (32 - Integer.numberOfLeadingZeros(nBufferCapacity - 1));
        this.bufferCapacityMask = bufferCapacity - 1;
        this.waitBehavior = waitBehavior_;
        try {
           WRITER_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(MultiAsyncTaskPool.class.getDeclaredField("writerIndex"));
           READER_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(MultiAsyncTaskPool.class.getDeclaredField("readerIndex"));
        } catch (final Exception e) {
           throw new RuntimeException(e);
        }
		// Offsets come from index & mask, so only slots 0 to capacity - 1 are used; 64 entries
		// follow them.
		buffer = new AsyncTaskHolder[bufferCapacity + SIZE_CACHE_LINE_PADDING];
    	
		this.bufferIndex = new long[bufferCapacity];
    	// Putting sequence i in slot i marks every slot free for the first lap of writer positions
    	// 0 to capacity - 1.
    	for (int i = 0; i < bufferCapacity; i++) {
			UnsafeAccess.UNSAFE.putLongVolatile(bufferIndex, LONG_BASE + LONG_SCALE * i, i);
		}
    }

	public static MultiAsyncTaskPool getSharedInstance(final ExchangeRuntime runtime, final int nBufferCapacity, final InstinctWaitBehavior waitBehavior) {
		// The first call fixes capacity and wait behavior. Later calls get the same pool whatever
		// they pass, and it is always built with multiConsume true.
		if(shareTaskPoolRef == null) {
			try {
				lock.lock();
				if(shareTaskPoolRef == null) {
					shareTaskPoolRef = new MultiAsyncTaskPool(runtime, true, nBufferCapacity, waitBehavior);
				}
			}finally {
				lock.unlock();
			}
		}		
		return shareTaskPoolRef;
	}

	@Override
	public boolean toSet(final IChannel<E> channel, final E toPost) {
		long wIndex = UnsafeAccess.UNSAFE.getLongVolatile(this, WRITER_OFFSET);
        while (true) {
        	long offset = LONG_BASE + LONG_SCALE * (wIndex & bufferCapacityMask);
        	long lockLong = UnsafeAccess.UNSAFE.getLongVolatile(bufferIndex, offset);
        	
        	// Example with capacity 4: slot 0 starts at sequence 0, so writer position 0 sees dif
        	// 0 and claims it. Position 4 later sees sequence 4 (dif 0) if a reader freed the
        	// slot. If not, it sees sequence 1, giving dif -3: the queue is full and the call
        	// returns false.
        	long dif = lockLong - (wIndex);
            if (dif == 0) {
                // On a lost race wIndex is not reloaded. The loop spins on this slot until the
                // winner publishes wIndex + 1, then dif turns positive and the index is read
                // again.
                if (UnsafeAccess.UNSAFE.compareAndSwapLong(this, WRITER_OFFSET, wIndex, wIndex + 1)) {
                     final AsyncTaskHolder<E> e = new AsyncTaskHolder<>(channel, toPost);
                     // The holder is stored before the sequence is published, so a reader that
                     // sees wIndex + 1 also sees the holder.
                     UnsafeAccess.UNSAFE.putOrderedObject(this.buffer, BASE + (SCALE * (wIndex & bufferCapacityMask)), e);
                     UnsafeAccess.UNSAFE.putLongVolatile(this.bufferIndex, offset, wIndex + 1);
                     return true;
                }
            } else if (dif < 0) {
                return false;
            } else  {
                wIndex =  UnsafeAccess.UNSAFE.getLongVolatile(this, WRITER_OFFSET);
            }
        }
	}

	@Override
	public AsyncTaskHolder<E> poll() {
			long rIndex = UnsafeAccess.UNSAFE.getLongVolatile(this, READER_OFFSET);
	        
	        while (true) {
	            final long offset = LONG_BASE + (LONG_SCALE * (rIndex & bufferCapacityMask));
	            
	            
	            final AsyncTaskHolder<E> value;
	            final long seq = UnsafeAccess.UNSAFE.getLongVolatile(this.bufferIndex , offset);
	            // The slot is published when its sequence is rIndex + 1. Lower means not yet
	            // written; higher means another reader already took this position.
	            final long dif = seq - (rIndex + 1L);
	            if(dif == 0L) {
	                if (UnsafeAccess.UNSAFE.compareAndSwapLong(this, READER_OFFSET, rIndex, rIndex + 1L)) {
	                	value = (AsyncTaskHolder<E>) UnsafeAccess.getAndSetObject(this.buffer, BASE + (SCALE * (rIndex & bufferCapacityMask)), null);
	                    
	                    // rIndex + capacity is the next writer position that maps to this slot, so
	                    // writing it frees the slot for that lap.
	                    UnsafeAccess.UNSAFE.putLongVolatile(this.bufferIndex, offset, rIndex + bufferCapacity);
	                    return value;
	                }
	                // Lost the claim: retry without rereading. Once the winner writes rIndex +
	                // capacity, dif is positive and the index is reloaded.
	                continue;
	            }else if(dif < 0L){
	            	// PARK_WAIT keeps waiting, parking about 33.5 ms per empty check, until the
	            	// thread is interrupted; other behaviors return null, which callers must handle.
	            	if(this.waitBehavior == InstinctWaitBehavior.PARK_WAIT && !Thread.currentThread().isInterrupted()) {
	            		ReflectionUtils.callGc();
	        			LockSupport.parkNanos(1 << 25);
	        			continue;
	            	}
	            	
		            LockSupport.parkNanos(1);//TODO::make this configurable
		            return null;
	            }
	            rIndex = UnsafeAccess.UNSAFE.getLongVolatile(this, READER_OFFSET);
	        }
	}
	
	/**
	 * Variant of poll that waits on the element slot rather than the sequence. An empty slot at
	 * the writer index means the queue is empty.
	 */
	public AsyncTaskHolder<E> poll2() {
        final long index = UnsafeAccess.UNSAFE.getLongVolatile(this, READER_OFFSET);
        final long offset = BASE + (SCALE * (index & bufferCapacityMask));
        final long seqOffset = LONG_BASE + (LONG_SCALE * (index & bufferCapacityMask));
        final AsyncTaskHolder<E>[] lElementBuffer = buffer;
        
        AsyncTaskHolder<E> e;
        if (null == (e = (AsyncTaskHolder<E>) UnsafeAccess.UNSAFE.getObjectVolatile(lElementBuffer, offset))) {
            if(index == UnsafeAccess.UNSAFE.getLongVolatile(this, WRITER_OFFSET)) {
            	LockSupport.parkNanos(1);//TODO::make this configurable
            	return null;
            }
            
            // Otherwise a producer holds this position but has not stored its holder yet; only
            // PARK_WAIT waits for it.
            while (null == (e = (AsyncTaskHolder<E>) UnsafeAccess.UNSAFE.getObjectVolatile(lElementBuffer, offset))) {
               if(this.waitBehavior != InstinctWaitBehavior.PARK_WAIT || Thread.currentThread().isInterrupted()) {
	               LockSupport.parkNanos(1);//TODO::make this configurable
	               return null;
               }
               ReflectionUtils.callGc();
               LockSupport.parkNanos(1 << 25);
            }
         }
        
        // Advances with an ordered write and no compare-and-swap, so only one thread may call
        // poll2 at a time.
        UnsafeAccess.UNSAFE.putOrderedLong(this, READER_OFFSET, index + 1);
        UnsafeAccess.UNSAFE.putOrderedObject(lElementBuffer, offset, null);
        // The producer publishes the sequence just after the element. Once it has, index +
        // capacity frees the slot for the producer one lap later, as in poll.
        while (!UnsafeAccess.UNSAFE.compareAndSwapLong(this.bufferIndex, seqOffset, index + 1L, index + bufferCapacity)) {
            Thread.onSpinWait();
        }
        return e;
    }  
}
