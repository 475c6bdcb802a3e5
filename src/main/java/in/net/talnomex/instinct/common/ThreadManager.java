package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.ExchangeRuntime;

public class ThreadManager {
	private final ExchangeRuntime runtime;
	final WorkerPool pool;
	final IAsyncTaskPool taskPool;
	
	public ThreadManager(ExchangeRuntime runtime, IAsyncTaskPool taskPool) {
		// Each manager has its own worker pool, whose workers poll this manager's task pool.
		this.pool = new WorkerPool(this);
		this.runtime = runtime;
		this.taskPool = taskPool;
	}
	
	public void init() {
		pool.init();
	}
	
	public Thread getApplicationThread(final IAsyncTaskPool taskPool_, boolean daemon) {
		// The returned thread runs no tasks itself: run() starts a separate app thread that loops
		// on poll for the life of that thread.
		return new TaskWorkerThread() {
			private volatile AsyncTaskHolder task;
			private volatile boolean executing  = false;
			private Thread appThread = runtime.getAppThreadFactory().newThread(new Runnable() {
				private final IAsyncTaskPool taskPool = taskPool_;				
			
				@Override
				public void run() {
					// Ends once the thread is interrupted, see interrupt() below.
					while(!Thread.currentThread().isInterrupted()) {
						task = taskPool.poll();
						if(task != null) {
							executing = true;
							task.run();
							executing = false;
							task = null;
						}
					}
				}
			});
			{
				init();
			}
			private void init() {
				// daemon is applied to the app thread, not to this wrapper thread.
				if(daemon) {
					appThread.setDaemon(daemon);
				}
			}
			
			public void run() {
				this.appThread.start();
			};

			// This wrapper only starts the app thread, so interrupting it stops the app thread.
			@Override
			public void interrupt() {
				this.appThread.interrupt();
			}
			
			// Returns the task in progress, or null if idle; it only clears the executing flag.
			AsyncTaskHolder shutdown() {
				if(executing) {
					executing = false;
					return task;
				}
				return null;				
			};
		};
	}
	
	public void start() {
		pool.start();
	}
	
	public void shutdown() {
		pool.stop();
	}
	
	abstract class TaskWorkerThread extends Thread {
		abstract AsyncTaskHolder shutdown();
	}
}
