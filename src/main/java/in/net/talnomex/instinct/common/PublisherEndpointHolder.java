/*
 * Adds the publisher settings to the shared endpoint data: the threading behaviour, the wait
 * behaviour used while idle, a safe flag and an optional transformer entry. All of these are fixed
 * at construction. The channel is the only field set later, through setChannel, and it is read
 * back through subscriber().
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.AbstractEventTransformer;
import in.net.talnomex.instinct.channel.IChannel;
import in.net.talnomex.instinct.error.IPublisherErrorHandlerFactory;

import java.util.Map;

import net.sf.cglib.reflect.FastMethod;

public class PublisherEndpointHolder extends PubSubEndpointHolder {
	private final InstinctThreadBehavior _threading;
	
	private final InstinctThreadBehavior.InstinctWaitBehavior waitBehavior;
	private IChannel channel;
	private final boolean isSafe;
	private final Map.Entry<String, Class<? extends AbstractEventTransformer>> transformer;

	public PublisherEndpointHolder(FastMethod endpoint, 
			String channelId, 
			InstinctThreadBehavior threading) {		
		// Defaults for the short form: not safe, PARK_WAIT waiting, the default publisher
		// error-handler factory, and no transformer.
		this(false, endpoint, channelId, threading, InstinctThreadBehavior.InstinctWaitBehavior.PARK_WAIT, new IPublisherErrorHandlerFactory.InstinctDefaultPublisherErrorHandlerFactory(), null);
	}

	public PublisherEndpointHolder(boolean isSafe, 
			FastMethod endpoint, 
			String channelId, 
			InstinctThreadBehavior threading,
			InstinctThreadBehavior.InstinctWaitBehavior waitBehavior, 
			IPublisherErrorHandlerFactory<Object> errorHandlerF,
			Map.Entry<String, Class<? extends AbstractEventTransformer>> transformer) {
		super(endpoint, channelId, errorHandlerF);
		this.isSafe = isSafe;
		this._threading = threading;
		this.waitBehavior = waitBehavior;
		this.transformer = transformer;
	}

	public boolean isAsync() {
		// True for every threading value other than SYNCHRONOUS, null included.
		return InstinctThreadBehavior.SYNCHRONOUS != _threading;
	}

	public InstinctThreadBehavior getThreadingBehavior() {
		return _threading;
	}

	public void setChannel(IChannel subscriber) {
		this.channel = subscriber;
	}

	public InstinctThreadBehavior.InstinctWaitBehavior getWaitBehavior() {
		return waitBehavior;
	}

	/**
	 * Returns the channel given to setChannel, or null if it has not been set.
	 */
	public IChannel subscriber() {
		return channel;
	}
	
	public Map.Entry<String, Class<? extends AbstractEventTransformer>> getTransformer() {
		return transformer;
	}

	public boolean isSafe() {
		return isSafe;
	}
}
