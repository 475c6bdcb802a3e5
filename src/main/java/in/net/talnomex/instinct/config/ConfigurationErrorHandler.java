/*
 * Callback that EventBusConfiguration.handleError invokes for each reported ConfigurationError.
 */
package in.net.talnomex.instinct.config;

public interface ConfigurationErrorHandler {

	void handle(ConfigurationError error);

}
