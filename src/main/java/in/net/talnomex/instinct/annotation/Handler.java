/*
 * Marks a method, readable at runtime, with its handler settings: filter classes, threading mode,
 * priority and handler factory.
 */
package in.net.talnomex.instinct.annotation;

import in.net.talnomex.instinct.AbstractEventFilter;
import in.net.talnomex.instinct.common.InstinctThreadBehavior;
import in.net.talnomex.instinct.listener.IEventHandlerFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Handler {
    // Defaults to an empty array, so no filters are named unless given.
    public Class<AbstractEventFilter>[] filters() default {};

    public InstinctThreadBehavior threadBehavior() default InstinctThreadBehavior.SYNCHRONOUS;

    public int priority() default 0;

    // Has no default, so every use must name a factory class.
    Class<? extends IEventHandlerFactory> eventHandlers();

}
