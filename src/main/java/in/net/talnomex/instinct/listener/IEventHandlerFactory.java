/*
 * Factory contract that supplies a handler, which maps an event of type E to a result of type R.
 */
package in.net.talnomex.instinct.listener;

public interface IEventHandlerFactory<E, R> {
    abstract public IEventHandler<E, R> getEventHandler();

    abstract public interface IEventHandler<E, R> {
        public abstract R handle(E event) throws Exception;
    }
}
