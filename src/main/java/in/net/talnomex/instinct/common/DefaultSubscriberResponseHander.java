/*
 * ISubscriberResponseHandler that only logs each response it receives, at info level.
 */
package in.net.talnomex.instinct.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSubscriberResponseHander implements ISubscriberResponseHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSubscriberResponseHander.class);
	
	@Override
	public void handle(Object response) {
		LOGGER.info("default response handler invoked with input {}", response);
	}
}
