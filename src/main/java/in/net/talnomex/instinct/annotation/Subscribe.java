/*
 * Marks a subscriber method and sets its channel, event filter, response and error handlers,
 * communication mode and order; the nested ComModel types pair a mode with an order value.
 */
package in.net.talnomex.instinct.annotation;

import in.net.talnomex.instinct.AbstractEventFilter;
import in.net.talnomex.instinct.common.DefaultSubscriberResponseHander;
import in.net.talnomex.instinct.common.ISubscriberResponseHandler;
import in.net.talnomex.instinct.error.ISubscriberErrorHandlerFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * this annotation is for annotation the functions or methods in subscribers 
 * which can be called by multiple publishing beans, it marks an event subscription 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})

public @interface Subscribe {
	
	public enum ComMode{
		PUB_SUB,P2P;
	}
	
	public interface ComModel{
		short order();
		ComMode mode();
	}

	// getDefault gives order 0 and getInstance any chosen order; the mode is fixed to PUB_SUB.
	public abstract static class PubSub implements ComModel{
		public ComMode mode(){ 
			return ComMode.PUB_SUB;
		}
		
		public static PubSub getDefault(){
			return new PubSub(){
				public short order() {return 0;}
			};
		};
		
		public static PubSub getInstance(final short order){
			return new PubSub(){
				public short order() {return order;}
			};
		}
	}

	// Same as PubSub but with the mode fixed to P2P.
	public abstract static class P2P implements ComModel{
		public ComMode mode(){ 
			return ComMode.P2P;
		}
		
		public static P2P getDefault(){
			return new P2P(){
				public short order() {return 0;}
			};
		};
		
		public static P2P getInstance(final short order){
			return new P2P(){
				public short order() {return order;}
			};
		}
	}

	String id() default Publish.DEFAULT_CHANNEL_ID;
	boolean active() default true;
	Class<? extends ISubscriberResponseHandler> responseHandler() default DefaultSubscriberResponseHander.class; 
	Class<? extends ISubscriberErrorHandlerFactory> errorHandler() default ISubscriberErrorHandlerFactory.SubscriberErrorHandlerFactory.class;
	// The default makes SubscriberEnhancer skip filter enhancement for this method.
	Class<? extends AbstractEventFilter> eventFilter() default AbstractEventFilter.DUMMY_EVENT_FILTER.class;
	// Neither communicationModel nor order has a default, so each use of Subscribe must set both.
	ComMode communicationModel();
	short order();	
}
