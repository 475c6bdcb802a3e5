/*
 * Keeps a bounded ring buffer of tasks. toSet stores a task in the slot at the writer index, and
 * poll claims the slot at the reader index by compare-and-swap, so several reader threads can take
 * tasks from the same pool. init either starts a ThreadManager worker pool, when multiConsume is
 * set, or starts a single app thread, and every such thread loops on poll and runs each task it
 * gets. A slot stays non-null until a reader empties it, and that is how toSet tells a full
 * buffer.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.channel.IChannel;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.util.concurrent.locks.LockSupport;

@SuppressWarnings({"unchecked", "restriction"})
public class SingleSafeAsyncTaskPool<E> extends AsyncTaskPool<E> implements IAsyncTaskPool<E> {
	private final AsyncTaskHolder<E>[] buffer; 
	private Thread executor;
	private final ThreadManager threadManager;
	private final boolean multiConsume; 
	private final InstinctThreadBehavior.InstinctWaitBehavior waitBehavior;
	// Last writer index seen by any reader; shared by readers so most polls skip the volatile read
	// of the real writer index.
	private volatile long writerIndexCache;
	
	@Override
	protected int calculateCapacity(int nBufferCapacity) {
		// Rounds up to a power of two: 1024 stays 1024, while 1000 gives
		// numberOfLeadingZeros(999)=22, then 1<<10 = 1024.
		return Integer.bitCount(nBufferCapacity) == 1 ? nBufferCapacity 
				: 1 << (32 - Integer.numberOfLeadingZeros(nBufferCapacity - 1));
	}
	
	public SingleSafeAsyncTaskPool(final ExchangeRuntime runtime, boolean multiConsume, int capacity, InstinctThreadBehavior.InstinctWaitBehavior waitBehavior) {
		super(runtime, capacity, waitBehavior);
		this.waitBehavior = waitBehavior;
		this.multiConsume = multiConsume;
		this.threadManager = new ThreadManager(runtime, this);
		// Allocated 64 slots larger than the rounded capacity.
		this.buffer = new AsyncTaskHolder[calculateCapacity(capacity) + 64];
	}
	
	/**
	 * On pub-sub, add new work to queue
	 */
	@Override
	public boolean toSet(IChannel<E> channel, E toPost) {
		final AsyncTaskHolder<E>[] lElementBuffer = buffer;
		final long index = _writerIndex;
		final long offset = BASE + (SCALE * (index & bufferCapacityMask));
		// An occupied slot means the reader has not cleared it yet, so the buffer is full at this
		// position and the task is refused.
		if(null != (UnsafeAccess.UNSAFE.getObjectVolatile(lElementBuffer, offset))) {
			return false;
		}
		// The slot is filled before the writer index moves, so a reader that sees the new index
		// finds the task already stored.
		UnsafeAccess.UNSAFE.putOrderedObject(lElementBuffer, offset, new AsyncTaskHolder<E>(channel, toPost));
		_writerIndex++; 
		return true;
	}
	
	/**
	 * For multiple reader threads, task processor thread, 
	 * poll queue for work to do. Reader slots are claimed by CAS on the reader index.
	 */
	@Override
	public AsyncTaskHolder<E> poll() {
		long wIndex = writerIndexCache, index;
		do{
			index = UnsafeAccess.UNSAFE.getLongVolatile(this, READER_OFFSET);  
			// The cached writer index is refreshed only when the reader appears caught up. A reader
			// still caught up after parking tries again, and claims no slot.
			if(index >= wIndex) {
				// Example: the reader is at 5, the cache at 5, and the writer at 8, so the cache
				// becomes 8 and the CAS then tries to claim 5.
				long currWIndex = UnsafeAccess.UNSAFE.getLongVolatile(this, WRITER_OFFSET);
				if(index < currWIndex) {
					writerIndexCache = wIndex = currWIndex;
				}else {
					if(InstinctThreadBehavior.InstinctWaitBehavior.PARK_WAIT != waitBehavior || Thread.currentThread().isInterrupted()) {			
						LockSupport.parkNanos(1024);
						return null;
					}
					ReflectionUtils.callGc();
					LockSupport.parkNanos(1024 * 32 * 1024);					
				}
			}
		} while (index >= wIndex || !UnsafeAccess.UNSAFE.compareAndSwapLong(this, READER_OFFSET, index, index+1));
		// Takes the task and nulls the slot in one step; the emptied slot is what lets toSet reuse
		// it.
		return (AsyncTaskHolder<E>) UnsafeAccess.getAndSetObject(buffer, BASE + (SCALE * (index & bufferCapacityMask)), null);
	}

	@Override
	public void init() {
		if(multiConsume) {
			this.threadManager.init();
			this.threadManager.start();
			return;
		}
		// Calling run() on the wrapper starts its app thread and returns; the wrapper itself is
		// never started as a thread.
		executor = threadManager.getApplicationThread(this, false);
		executor.run();
	}

	@Override
	public void destroy() {
		// Does nothing to the worker pool if it was never started, because stop only acts when the
		// started flag is true.
		threadManager.shutdown();
		if(executor != null) {
			// The wrapper forwards interrupt to its app thread, which ends that thread's poll
			// loop.
			executor.interrupt();
		}
	}
}
