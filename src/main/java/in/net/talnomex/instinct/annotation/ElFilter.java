package in.net.talnomex.instinct.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Using this annotation on publish can filter the event generated in various
 * subscribers using expression language.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ElFilter {
	public enum ELEngine{
		/**
		 * JAVA_SCRIPT is deprecated, so JEXL is the engine to use.
		 */
		JEXL,@Deprecated JAVA_SCRIPT;
	}
	String expression();
	// Has no default, so every filter must name its engine.
	ELEngine engine();
}
