/*
 * Factory that builds a new DefaultAsyncEventDispatcher on every call and passes the runtime,
 * threading behaviour and wait behaviour straight to its constructor.
 */
package in.net.talnomex.instinct.dispatch;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.common.InstinctThreadBehavior;

public abstract class AsyncEventDispatchers {
    
    public static final <I> IEventDispatcher.IAsyncEventDispatcher<I> getDefaultDispatcher(ExchangeRuntime runtime, InstinctThreadBehavior threadingBehavior,InstinctThreadBehavior.InstinctWaitBehavior waitBehavior) {
        return new DefaultAsyncEventDispatcher<I>(runtime,threadingBehavior,waitBehavior);
    }

}
