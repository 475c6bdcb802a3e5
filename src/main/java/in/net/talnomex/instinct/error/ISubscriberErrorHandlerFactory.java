/*
 * Supplies subscriber error handlers for SubscriberExecutionException. The default factory holds
 * one DefaultSubscriberErrorHandler per factory instance and returns it on each call. That handler
 * logs through SLF4J at error level, printing the cause's stack trace when a cause is present and
 * otherwise the exception's toString output.
 */
package in.net.talnomex.instinct.error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory type for creating custom of default subscriber error handler
 * 
 */
public interface ISubscriberErrorHandlerFactory<T>
        extends IErrorHanderFactory<T, SubscriberExecutionException<T>> {

    public ISubscriberErrorHandler<T, SubscriberExecutionException<T>> getErrorHandler();

    interface ISingleSubscriberErrorHandlerFactory<T>
            extends ISubscriberErrorHandlerFactory<T> {

        public ISubscriberErrorHandler<T, SubscriberExecutionException<T>> getErrorHandler();
    }

    /**
     * Default factory of the subscriber error handler
     * 
     * */
    public final static class SubscriberErrorHandlerFactory<T>
            implements ISingleSubscriberErrorHandlerFactory<T> {

        /**
         * Created once per factory instance and shared by every getErrorHandler call on it.
         */
        private final ISubscriberErrorHandler<T, SubscriberExecutionException<T>> errorHandler = new DefaultSubscriberErrorHandler<>();

        public ISubscriberErrorHandler<T, SubscriberExecutionException<T>> getErrorHandler() {
            return errorHandler;
        }
    }

    /**
     * Default implementation of error handler
     * 
     * */
    public final static class DefaultSubscriberErrorHandler<T>
            implements ISubscriberErrorHandler<T, SubscriberExecutionException<T>> {

        private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSubscriberErrorHandler.class);

        @Override
        public void handleError(final SubscriberExecutionException<T> error) {
            // With a cause, SLF4J takes it as the throwable and prints its stack trace; the event,
            // handler and listener are not logged in this branch.
            if (error.getCause() != null) {
                LOGGER.error("exception stack captured:\n", error.getCause());
            } else {
                // With no cause, the placeholder is filled from toString, which lists the cause,
                // event, handler and listener on separate lines.
                LOGGER.error("Error captured: \n{}", error);
            }
        }
    }

}
