/*
 * Logs each publisher error through SLF4J at error level.
 */
package in.net.talnomex.instinct.error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default error handler
 * 
 */
public class PublisherErrorHandler<T> implements IPublisherErrorHandler<T, PostCommandException<T>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PublisherErrorHandler.class);

    @Override
    public void handleError(final PostCommandException<T> error) {
        // SLF4J treats the trailing cause as the throwable and prints its stack trace, and the
        // error itself fills the placeholder through toString.
        LOGGER.error("Error captured : {}", error, error.getCause());
    }

}
