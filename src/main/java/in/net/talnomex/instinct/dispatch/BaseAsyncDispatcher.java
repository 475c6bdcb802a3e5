package in.net.talnomex.instinct.dispatch;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.command.ICommand;

/**
 * Holds the ExchangeRuntime for subclasses. Each subclass must provide the command-based
 * dispatchAsync hook.
 */
abstract class BaseAsyncDispatcher<I> extends IEventDispatcher.AbstractAsyncEventDispatcher<I> {
    
    protected ExchangeRuntime runtime;
    
    /**
     * The method must be implemented by the subclasses
     * @param command : optional command that needed for handling event
     * @param event : message that receives in the channel
     */
    protected abstract void dispatchAsync(final ICommand<I> command,final I event);
    
    /**
     * The runtime is stored as given, and null is not checked here.
     */
    protected BaseAsyncDispatcher(final ExchangeRuntime runtime) {
        this.runtime = runtime;
    }
    
}
