/*
 * Generic interface with type parameter T and no methods.
 */
package in.net.talnomex.instinct.listener;

public interface IEventFilter<T> {

}
