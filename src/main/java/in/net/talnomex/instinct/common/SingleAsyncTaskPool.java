package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.channel.IChannel;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.util.concurrent.locks.LockSupport;

@SuppressWarnings({"unchecked", "restriction"})
public class SingleAsyncTaskPool<E> extends AsyncTaskPool<E> implements IAsyncTaskPool<E> {
	protected final AsyncTaskHolder<E>[] buffer; 
	private Thread executor;
	
	public SingleAsyncTaskPool(ExchangeRuntime runtime, int capacity, InstinctThreadBehavior.InstinctWaitBehavior waitBehavior) {
		super(runtime, capacity, waitBehavior);
		final int actualCapacity = calculateCapacity(capacity);
		this.buffer = new AsyncTaskHolder[actualCapacity + 64]; 
	}
	
	@Override
	public void init() {
		final SingleAsyncTaskPool<E> pool = this;
		executor = runtime.getAppThreadFactory()
				.newThread(new Runnable() {
			private final SingleAsyncTaskPool<E> tasks = pool;
			private static final int RETRY_POLL = 2048;
			
			@Override
			public void run() {
				// The loop runs until destroy() interrupts the thread; with a non-PARK_WAIT
				// behaviour poll returns null and the loop simply polls again.
				while(!Thread.currentThread().isInterrupted()) {
					AsyncTaskHolder<E> task = tasks.poll();
					if(task != null) {
						task.run();
						task = null;
					}
				}
			}
		});
		executor.start();
	}
	
	/**
	 * On pub-sub, add new work to queue
	 */
	@Override
	public boolean toSet(IChannel<E> channel, E toPost) {
		final AsyncTaskHolder<E>[] lElementBuffer = buffer;
		final long index = _writerIndex;
		final long offset = BASE + (SCALE * (index & bufferCapacityMask));
		// A non-null slot means the entry written one lap earlier has not been consumed yet, so
		// the queue is full and the task is rejected.
		if(null != UnsafeAccess.UNSAFE.getObjectVolatile(lElementBuffer, offset)) {
			return false;
		}
		// The writer index is advanced before the element is stored, both with ordered stores.
		UnsafeAccess.UNSAFE.putOrderedLong(this, WRITER_OFFSET, index+1);
		final AsyncTaskHolder<E> e = new AsyncTaskHolder<E>(channel, toPost);
		UnsafeAccess.UNSAFE.putOrderedObject(lElementBuffer, offset, e);
		return true;
	}
	
	/**
	 * On task processor thread, 
	 * poll queue for work to do
	 */
	@Override
	public AsyncTaskHolder<E> poll() {
		final long index = _readerIndex;
		final long offset = BASE + (SCALE * (index & bufferCapacityMask));
		final AsyncTaskHolder<E>[] lElementBuffer = buffer;
		final AsyncTaskHolder<E> e = getElementAtOffset(lElementBuffer, offset);
		// Nothing written here yet: the reader stays at this slot.
		if(e == null) {
			return null;
		}
		UnsafeAccess.UNSAFE.putOrderedLong(this, READER_OFFSET, index+1);
		// Clearing the slot after reading is what lets toSet reuse it, since a non-null slot reads
		// as full.
		UnsafeAccess.UNSAFE.putOrderedObject(lElementBuffer, offset, null);
		return e;
	}
	
	protected AsyncTaskHolder<E> getElementAtOffset(final AsyncTaskHolder<E>[] lElementBuffer, final long offset) {
		AsyncTaskHolder<E>  e;
		// With PARK_WAIT the reader keeps parking 1024*32*1024 ns (about 33.6 ms) until a task
		// appears or the thread is interrupted; any other behaviour parks 1024 ns once and returns
		// null.
		while (null == (e = (AsyncTaskHolder<E>) UnsafeAccess.UNSAFE.getObjectVolatile(lElementBuffer, offset))) {
			if(InstinctThreadBehavior.InstinctWaitBehavior.PARK_WAIT != waitBehavior || Thread.currentThread().isInterrupted()) {			
				LockSupport.parkNanos(1024);
				return null;
			}
			ReflectionUtils.callGc();
			LockSupport.parkNanos(1024 * 32 * 1024);
		}
		return e;
	}

	@Override
	public void destroy() {
		executor.interrupt();
	}
}
