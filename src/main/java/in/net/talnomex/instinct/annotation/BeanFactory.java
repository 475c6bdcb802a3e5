package in.net.talnomex.instinct.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An constructor can be annotated with this annotation to indicate
 * the class type for which to which an object creation with same constructor
 * is to be diverted.
 */
@Beta
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR})
public @interface BeanFactory {

	public static final String STATIC_ACCESSOR = "static_accessor";
	Class<? extends Object> type();
	// Unless set, this equals the STATIC_ACCESSOR constant rather than a method name.
	String instanceMethod () default BeanFactory.STATIC_ACCESSOR;
	boolean hasStaticMethods();
	FactoryMethod[] factoryMethods();
	
	@Beta
	@Retention(RetentionPolicy.RUNTIME)
	public @interface FactoryMethod{
		/**
		 * Pairs a parameter name with the factory method that supplies its value.
		 */
		String paramName();
		String factoryMethod();
	}
}
