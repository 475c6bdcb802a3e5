package in.net.talnomex.instinct.annotation;

import in.net.talnomex.instinct.common.InstinctThreadBehavior;
import in.net.talnomex.instinct.error.IPublisherErrorHandlerFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to identity an event generator among instinct associated classes
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Publish {
	// Also the default of Subscribe.id and Transformer.channelId, so publishers, subscribers and
	// transformers without an explicit id share one channel.
	public static final String DEFAULT_CHANNEL_ID = "DEFAULT_INSTINCT_CHANNEL";
	// An array, so one publisher can feed several channels.
	String[] id() default DEFAULT_CHANNEL_ID;
	boolean active() default true;
	// Publishing is synchronous unless another behaviour is chosen.
	InstinctThreadBehavior threadBehavior() default InstinctThreadBehavior.SYNCHRONOUS;
	InstinctThreadBehavior.InstinctWaitBehavior behavior() default InstinctThreadBehavior.InstinctWaitBehavior.PARK_WAIT;
	Class<? extends IPublisherErrorHandlerFactory> errorHandler() default IPublisherErrorHandlerFactory.DummyErrorHandler.class;
	boolean nullSafe() default false;
	boolean direct() default false;
}
