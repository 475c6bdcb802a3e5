/*
 * Runnable that pairs a channel with one payload: run writes the payload to the channel and then
 * sets the flag that isAvailable reports, while clear drops both references.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.channel.IChannel;

import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncTaskHolder<T> implements Runnable {
    private IChannel<T> channel;
    private T toPost;
	private AtomicBoolean complete = new AtomicBoolean(false);
    
	AsyncTaskHolder(IChannel<T> channel, T toPost) {
		this.channel = channel;
		this.toPost = toPost;
	}
	
	public void clear() {

		this.channel = null;
		this.toPost = null;
	}
	
	public IChannel<T> getChannel() {
		return channel;
	}
	
	public T getToPost() {
		return toPost;
	}
	
	@Override
	public void run() {
		// After clear, channel is null, so run throws NullPointerException here; clear does not
		// reset complete.
		channel.write(toPost);
		complete.set(true);
	}

	public boolean isAvailable() {
		return complete.get();
	}

}
