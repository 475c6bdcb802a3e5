package in.net.talnomex.instinct.error;

/**
 * Exception handler for Instinct framework invocation
 * 
 * @param <E> sub type of InstinctException
 * 
 */
public interface IErrorHandler<T, E extends InstinctException<T>> {

    /**
     * Handle error captured by the instinct engine
     * User must implement this or can use one of the out of box
     * implementation from {@link IErrorHanderFactory.InstinctDefaultErrorHandlerFactory}
     * or {@link ISubscriberErrorHandlerFactory.SubscriberErrorHandlerFactory} or create own
     * by implementing {@link IErrorHanderFactory}
     */
    void handleError(E e);
}
