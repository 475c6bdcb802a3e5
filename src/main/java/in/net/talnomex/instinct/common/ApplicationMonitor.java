/*
 * Logs the operating system's name, version and architecture once at construction, then checks
 * heap use every second on one background thread. That thread comes from the shared
 * ApplicationThreadFactory, which sets its name and daemon flag. On each tick the nested analyzer
 * measures used, free and total heap and logs them at trace level. Above 95% use of the current
 * heap, it checks a load value before any call to ReflectionUtils.callGc.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.config.EventBusConfiguration;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationMonitor.class);
    private final ApplicationThreadFactory threadFactory;
    private final ScheduledThreadPoolExecutor scheduledExecutor;

    private final StringBuilder systemInfo = new StringBuilder();

    public ApplicationMonitor(EventBusConfiguration eventBusConfig) {
        systemInfo.append("\n***********************************************************************\n");
        systemInfo.append("OS      : "+java.lang.System.getProperty("os.name")).append("\n");
        systemInfo.append("OS Version : "+java.lang.System.getProperty("os.version")).append("\n");
        systemInfo.append("OS Arch : "+java.lang.System.getProperty("os.arch")).append("\n");
        systemInfo.append("***********************************************************************\n");
        // getInstance returns the factory built by the first call anywhere, so eventBusConfig only
        // matters here if this is that first call.
        threadFactory = ApplicationThreadFactory.getInstance(eventBusConfig);
        // With one core thread, runs never overlap, and a run longer than a second delays the next
        // one.
        scheduledExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);

        scheduledExecutor.scheduleAtFixedRate(new ApplicationCoreUsageAnalyzer(true), 0, 1, TimeUnit.SECONDS);

        LOGGER.info(systemInfo.toString());
    }

    private static class ApplicationCoreUsageAnalyzer implements Runnable {

        private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationCoreUsageAnalyzer.class);

        private final Runtime runtime = Runtime.getRuntime();
        private final boolean actOnIdealLoad;
        private final double minLoadThreshold = 10;
        private final boolean callCleaner = true;

        public ApplicationCoreUsageAnalyzer(boolean actOnIdealLoad) {
            this.actOnIdealLoad = actOnIdealLoad;
            LOGGER.debug("analyzer will call cleaner at \"{}\" min cpu threashold.",minLoadThreshold);
        }

        @Override
        public void run() {
            double load = -1;
            // Free heap plus the room the heap can still grow into. Example: max 1024 MB, total
            // 512 MB and free 100 MB give 100 + 512 = 612 MB.
            long totalFreeMem = runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory());
            // Counts only the committed heap, so the example gives 512 - 100 = 412 MB.
            long usedMemory  = (runtime.totalMemory()-runtime.freeMemory());
            LOGGER.trace("used : {}, total memory : {}, totalFree memory : {}, free memory : {}, memory % : {}",usedMemory,runtime.totalMemory(),totalFreeMem,runtime.freeMemory(),((usedMemory*1.0D/runtime.totalMemory())*100));
            // The percentage is taken against totalMemory, not maxMemory. In the example 412/512
            // is about 80.5%, so the block is skipped.
            if(((usedMemory*1.0D)/runtime.totalMemory())*100 > 95) {
                // the load is unknown (-1) or too high: skip the cleaner
                if(load == -1 || load > minLoadThreshold) {
                    return;
                }
                ReflectionUtils.callGc();
            }
        }
    }

}
