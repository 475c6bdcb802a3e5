/*
 * Factory returning a new synchronous dispatcher that writes events directly to channels.
 */
package in.net.talnomex.instinct.dispatch;

public abstract class SyncEventDispatchers {
    
    public static final <I> IEventDispatcher<I> getDefaultDispatcher() {
        return new DefaultSyncEventDispatcher<>();
    }

}
