package in.net.talnomex.instinct.dispatch;

import in.net.talnomex.instinct.RuntimeComponent;
import in.net.talnomex.instinct.channel.IChannel;

/**
 * Dispatcher that delivers events to the given channel
 */
public interface IEventDispatcher<I> {
    
    /**
     * isAsync tells the two defaults apart. The async one queues events and returns true, and the
     * sync one writes on the caller's thread and returns false.
     */
    abstract class AbstractEventDispatcher<I> extends RuntimeComponent implements IEventDispatcher<I>{
        
        protected abstract boolean isAsync();
    }
    
    /**
     * Base class for Async dispatcher components
     */
    abstract class AbstractAsyncEventDispatcher<I> extends AbstractEventDispatcher<I> implements IAsyncEventDispatcher<I>{
        
    }
    
    
    void dispatch(final IChannel<I> channelId,final I publication);
    

    /**
     * Dispatcher that have async capability
     * can inherit this 
     */
    interface IAsyncEventDispatcher<I> extends IEventDispatcher<I>{
        
        public void dispatchAsync(final IChannel<I> channel, final I event);
    }
    
    /**
     * The sync default does nothing here, while the async default destroys its task pool.
     */
    void destroy();

}
