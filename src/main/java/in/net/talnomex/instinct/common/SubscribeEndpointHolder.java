/*
 * Adds the subscriber settings to the shared endpoint data: a response handler, an optional
 * event-filter description and a communication model, all fixed at construction. The hybrid and
 * safe flags can be changed after construction and are false until set. SubscriberFilterHolder
 * describes a filter by engine type, filter class, description and an expression flag. Its event
 * type is set later with setEventType.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.AbstractEventFilter;
import in.net.talnomex.instinct.annotation.ElFilter;
import in.net.talnomex.instinct.annotation.Subscribe;
import in.net.talnomex.instinct.error.ISubscriberErrorHandlerFactory;

import net.sf.cglib.reflect.FastMethod;

public class SubscribeEndpointHolder extends PubSubEndpointHolder {	
	private final ISubscriberResponseHandler responseHandler;
	/**
	 * These two flags are the only mutable fields here; both default to false.
	 */
	private boolean isHybrid;
	private boolean isSafe;
	private final SubscriberFilterHolder eventFilter;
	private final Subscribe.ComModel comModel;
	
	public SubscribeEndpointHolder(FastMethod endpoint, String channelId,
			ISubscriberResponseHandler responseHandler, Subscribe.ComModel comModel) {
		// The short form uses the default subscriber error-handler factory and no event filter.
		this(endpoint, channelId, responseHandler, new ISubscriberErrorHandlerFactory.SubscriberErrorHandlerFactory(), 
				null, comModel);
	}

	public SubscribeEndpointHolder(FastMethod endpoint, 
			String channelId, 
			ISubscriberResponseHandler responseHandler,
			ISubscriberErrorHandlerFactory<Object> errorHandlerF,
			SubscriberFilterHolder eventFilter, Subscribe.ComModel comModel) {
		// The subscriber error-handler factory is passed up to be stored as the shared error
		// handler.
		super(endpoint, channelId, errorHandlerF);
		this.responseHandler = responseHandler;
		this.eventFilter = eventFilter;
		this.comModel = comModel;
	}
	
	public ISubscriberResponseHandler getResponseHandler() {
		return responseHandler;
	}
	public boolean isHybrid() {
		return isHybrid;
	}
	public void setHybrid(boolean isHybrid) {
		this.isHybrid = isHybrid;
	}

	public boolean isSafe() {
		return isSafe;
	}

	public void setSafe(boolean isSafe) {
		this.isSafe = isSafe;
	}

	public SubscriberFilterHolder getEventFilter() {
		return eventFilter;
	}

	public Subscribe.ComModel getComModel() {
		return comModel;
	}
	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SubscribeEndpointHolder [");
		if (responseHandler != null) {
			builder.append("responseHandler=");
			builder.append(responseHandler);
			builder.append(", ");
		}
		// The two flags are always printed because booleans cannot be null, while the object
		// fields are printed only when set.
		builder.append("isHybrid=");
		builder.append(isHybrid);
		builder.append(", isSafe=");
		builder.append(isSafe);
		builder.append(", ");
		if (eventFilter != null) {
			builder.append("eventFilter=");
			builder.append(eventFilter);
			builder.append(", ");
		}
		if (comModel != null) {
			builder.append("comModel=");
			builder.append(comModel);
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * The event type is the only field not set in the constructor, so it is null until
	 * setEventType is called.
	 */
	public static class SubscriberFilterHolder<E> {final private ElFilter.ELEngine engineType;
		final private Class<? extends AbstractEventFilter<E>> filterClass;
		final private String desc;
		final private boolean expressionFilter;
		/**
		 * Filled in after construction, once the event class is known.
		 */
		private Class<E> eventType;
		
		public SubscriberFilterHolder(ElFilter.ELEngine engineType, 
				Class<? extends AbstractEventFilter<E>> filterClass, String desc, boolean expressionFilter) {
			super();
			this.engineType = engineType;
			this.expressionFilter = expressionFilter;
			this.filterClass = filterClass;
			this.desc = desc;
		}

		public ElFilter.ELEngine getEngineType() {
			return engineType;
		}

		public boolean isExpressionFilter() {
			return expressionFilter;
		}

		public Class<? extends AbstractEventFilter<E>> getFilterClass() {
			return filterClass;
		}

		public String getDesc() {
			return desc;
		}
		
		public Class<E> getEventType() {
			return eventType;
		}

		public void setEventType(Class<E> eventType) {
			this.eventType = eventType;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("SubscriberFilterHolder [");
			if (engineType != null) {
				builder.append("engineType=");
				builder.append(engineType);
				builder.append(", ");
			}
			if (filterClass != null) {
				builder.append("filterClass=");
				builder.append(filterClass);
				builder.append(", ");
			}
			if (desc != null) {
				builder.append("desc=");
				builder.append(desc);
				builder.append(", ");
			}
			// expressionFilter is printed even when false, and eventType only when set; because
			// eventType is last, no comma follows it.
			builder.append("expressionFilter=");
			builder.append(expressionFilter);
			builder.append(", ");
			if (eventType != null) {
				builder.append("eventType=");
				builder.append(eventType);
			}
			builder.append("]");
			return builder.toString();
		}
	}
}
