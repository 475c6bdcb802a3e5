/*
 * Declares a meta-annotation, kept at runtime for reflection, that may only be placed on other
 * annotation types.
 */
package in.net.talnomex.instinct.annotation;

import in.net.talnomex.instinct.listener.IEventFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@TODO(todo = "to implement simple object reflection based filter")
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface EventFilter {
    // Lists the filter classes; the wildcard admits filters written for any event type.
    public Class<? extends IEventFilter<? extends Object>>[] value();
}
