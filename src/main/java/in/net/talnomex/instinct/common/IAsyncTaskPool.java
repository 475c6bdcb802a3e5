/*
 * Pool contract: toSet queues a channel with its payload, poll returns holders, and init and
 * destroy bracket use.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.channel.IChannel;

public interface IAsyncTaskPool<E> {
    
    boolean toSet(IChannel<E> channel, E data);
    
    AsyncTaskHolder<E> poll();
    
    void init();

	void destroy();
}
