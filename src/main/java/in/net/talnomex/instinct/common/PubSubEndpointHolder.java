/*
 * Describes one publish or subscribe endpoint: a cglib FastMethod, the channel id it is bound to,
 * and an error-handler factory, all fixed at construction. The target instance and the call
 * arguments are set separately through setters and stay null until then. Subclasses add the
 * publisher-only or subscriber-only settings.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.error.IErrorHanderFactory;
import in.net.talnomex.instinct.error.InstinctException;

import java.util.Arrays;

import net.sf.cglib.reflect.FastMethod;

/**
 * Endpoint holder
 * 
 *
 */
public abstract class PubSubEndpointHolder {
	private final FastMethod endpoint;
	private final String channelId;
	/**
	 * Not final: set after construction, unlike the endpoint, channel id and error handler.
	 */
	private Object instanceRef; 
	private Object[] args;
	private final IErrorHanderFactory<Object, ? extends InstinctException<Object>> errorHander;
	
	protected PubSubEndpointHolder(FastMethod endpoint, String channelId) {
		// Falls back to the default Instinct error-handler factory when none is given.
		this(endpoint, channelId, new IErrorHanderFactory.InstinctDefaultErrorHandlerFactory());
	}
	
	protected PubSubEndpointHolder(FastMethod endpoint, 
			String channelId, 
			IErrorHanderFactory<Object, ? extends InstinctException<Object>> errorHandlerF) {
		this.endpoint = endpoint;
		this.channelId = channelId;
		this.errorHander = errorHandlerF;
	}
	
	public Object getInstanceRef() {
		return instanceRef;
	}
	public void setInstanceRef(Object instanceRef) {
		this.instanceRef = instanceRef;
	}
	public Object[] getArgs() {
		return args;
	}
	public void setArgs(Object[] args) {
		this.args = args;
	}
	public FastMethod getEndpoint() {
		return endpoint;
	}
	public String getChannelId() {
		return channelId;
	}
	public IErrorHanderFactory<Object, ? extends InstinctException<Object>> getErrorHander() {
		return errorHander;
	}

	@Override
	public String toString() {
		// Caps how many arguments toString prints, so a long argument array does not flood the
		// log.
		final int maxLen = 3;
		StringBuilder builder = new StringBuilder();
		builder.append("PubSubEndpointHolder [");
		if (endpoint != null) {
			builder.append("endpoint=");
			builder.append(endpoint);
			builder.append(", ");
		}
		if (channelId != null) {
			builder.append("channelId=");
			builder.append(channelId);
			builder.append(", ");
		}
		if (instanceRef != null) {
			builder.append("instanceRef=");
			builder.append(instanceRef);
			builder.append(", ");
		}
		if (args != null) {
			builder.append("args=");
			// For example, with five arguments only the first three are printed; with two, both
			// are printed.
			builder.append(Arrays.asList(args).subList(0, Math.min(args.length, maxLen)));
			builder.append(", ");
		}
		if (errorHander != null) {
			builder.append("errorHander=");
			builder.append(errorHander);
		}
		builder.append("]");
		return builder.toString();
	}
}
