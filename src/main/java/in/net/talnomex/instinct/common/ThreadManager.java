package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.ExchangeRuntime;

public class ThreadManager {
	private final ExchangeRuntime runtime;
	final WorkerPool pool;
	final IAsyncTaskPool taskPool;
	
	public ThreadManager(ExchangeRuntime runtime, IAsyncTaskPool taskPool) {
		// The pool comes from WorkerPool.instance rather than being created per manager.
		this.pool = WorkerPool.instance(this);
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
			private AsyncTaskHolder task;
			private boolean executing  = false;
			private Thread appThread = runtime.getAppThreadFactory().newThread(new Runnable() {
				private final IAsyncTaskPool taskPool = taskPool_;				
			
				@Override
				public void run() {
					while(true) {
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
