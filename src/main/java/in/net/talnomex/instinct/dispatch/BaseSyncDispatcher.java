/*
 * Base for synchronous dispatchers. Each instance creates its own fixed thread pool when it is
 * built, and subclasses supply dispatchSync for command-based delivery.
 */
package in.net.talnomex.instinct.dispatch;

import in.net.talnomex.instinct.command.ICommand;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class BaseSyncDispatcher<I> extends IEventDispatcher.AbstractEventDispatcher<I> {
    
    protected ExecutorService executor = Executors.newFixedThreadPool(Integer.MAX_VALUE);
    
    protected abstract void dispatchSync(final ICommand<I> command,final I event); 

}
