/*
 * Lists transformer classes for a method, each paired with the channel id it applies to.
 */
package in.net.talnomex.instinct.annotation;

import in.net.talnomex.instinct.AbstractEventTransformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this to pre process the arguments before entering the subscribers.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Transform {
	// Named value, so the array can be given without naming the element.
	Transformer[] value();
	
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Transformer{
		Class<? extends AbstractEventTransformer> transformer();
		String channelId() default Publish.DEFAULT_CHANNEL_ID;
	}
}
