/*
 * Defines factories that hand out publisher error handlers for PostCommandException, narrowing the
 * return type of the general factory. The default factory builds one PublisherErrorHandler per
 * factory instance and returns it on every call, while DummyErrorHandler returns null.
 */
package in.net.talnomex.instinct.error;

public interface IPublisherErrorHandlerFactory<T>
        extends IErrorHanderFactory<T, PostCommandException<T>> {

    public IPublisherErrorHandler<T, PostCommandException<T>> getErrorHandler();

    interface ISinglePublisherErrorHandlerFactory<T>
            extends IPublisherErrorHandlerFactory<T> {

        public IPublisherErrorHandler<T, PostCommandException<T>> getErrorHandler();
    }

    /**
     * Instinct default publication publisherErrorHandler handler
     * 
     * */
    public final static class InstinctDefaultPublisherErrorHandlerFactory<T>
            implements IPublisherErrorHandlerFactory<T> {

        /**
         * Created once per factory instance, so repeated getErrorHandler calls share this handler.
         */
        private final IPublisherErrorHandler<T, PostCommandException<T>> exHandler = new PublisherErrorHandler<>();

        @Override
        public IPublisherErrorHandler<T, PostCommandException<T>> getErrorHandler() {
            return exHandler;
        }
    }

    /**
     * Dummy exception handler.No-op , doesnt alter the state of the instinct engine.
     * 
     * */
    public final static class DummyErrorHandler<T>
            implements ISinglePublisherErrorHandlerFactory<T> {

        @Override
        public IPublisherErrorHandler<T, PostCommandException<T>> getErrorHandler() {
            // Yields null, not a handler object.
            return null;
        }

    }

}
