package in.net.talnomex.instinct.error;

/**
 * Factory object to create error handler
 * 
 * @param <E> :: Type of error captures
 * 
 */
public interface IErrorHanderFactory<T, E extends InstinctException<T>> {

    public IErrorHandler<T, E> getErrorHandler();

    /**
     * Default factory object to supply error handler
     * 
     */
    public final static class InstinctDefaultErrorHandlerFactory<T>
            implements ISingleErrorHandlerFactory<T, InstinctException<T>> {

        /**
         * One handler is shared by every factory instance and every T. It is raw-typed, so
         * returning it relies on an unchecked conversion.
         */
        private static final InstinctDefaultErrorHandler  _instance = new InstinctDefaultErrorHandler<>();

        public IErrorHandler<T, InstinctException<T>> getErrorHandler() {
            return _instance;
        }
    }

    /**
     * Marker interface for singletone error handler factory type
     * 
     */
    public interface ISingleErrorHandlerFactory<T, E extends InstinctException<T>>
            extends IErrorHanderFactory<T, InstinctException<T>> {

        public IErrorHandler<T, InstinctException<T>> getErrorHandler();

    }
}
