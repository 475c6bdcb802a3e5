package in.net.talnomex.instinct.error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code IErrorHandler} to be used if no error handler registered for a bean
 *
 */
public class InstinctDefaultErrorHandler<T> implements IErrorHandler<T, InstinctException<T>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstinctDefaultErrorHandler.class);

    @Override
    public void handleError(final InstinctException<T> error) {
        LOGGER.error("Default error handler, Error captured : {}", error);
    }
}
