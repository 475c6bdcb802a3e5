/*
 * Process-wide thread factory: getInstance lazily builds one instance under a lock and returns it
 * on later calls, keeping the configuration passed first. Each thread it makes gets a sequential
 * name from the instance counter. newThread sets the daemon flag from the DEMON_THREADS setting,
 * passing true as the default.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.config.EventBusConfiguration;
import in.net.talnomex.instinct.config.InstinctConfigKeys;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class ApplicationThreadFactory implements ThreadFactory {
    private final AtomicLong counter = new AtomicLong();
	private static ApplicationThreadFactory factory;
	private static Object lock = new Object(); 
	private final EventBusConfiguration eventBusConfig;

    private ApplicationThreadFactory(EventBusConfiguration eventBusConfig_) {
		this.eventBusConfig = eventBusConfig_;
    }

    public static ApplicationThreadFactory getInstance(EventBusConfiguration eventBusConfig) {
        if (ApplicationThreadFactory.factory == null) {
        	synchronized (lock) {
        		// Checked again inside the lock so that two racing first callers cannot both
        		// create a factory.
        		if (ApplicationThreadFactory.factory != null)
    				return ApplicationThreadFactory.factory;
        		
    			ApplicationThreadFactory.factory = new ApplicationThreadFactory(eventBusConfig);
    		}
		}
        
		return ApplicationThreadFactory.factory;
	}
	
    public Thread getThread(Runnable runnable, final boolean daemon) {
         final Thread t = new Thread(runnable);
         t.setDaemon(daemon);
         // Names run Instinct_Thread_1, Instinct_Thread_2 and so on, and the counter is never
         // reset.
         t.setName("Instinct_Thread_" + this.counter.incrementAndGet());
         
         return t;
     }
	
    @Override public Thread newThread(Runnable runnable) {
        return getThread(runnable, (boolean) eventBusConfig.getProperty(InstinctConfigKeys.DEMON_THREADS, true));
    }
}
