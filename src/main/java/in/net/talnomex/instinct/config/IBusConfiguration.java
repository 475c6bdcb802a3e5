/*
 * Contract for bus settings: typed property lookup with a caller-supplied default, plus registries
 * for configuration and publication error handlers, whose adders return a configuration for
 * chaining.
 */
package in.net.talnomex.instinct.config;

import in.net.talnomex.instinct.error.IPublisherErrorHandler;

import java.util.Collection;

public interface IBusConfiguration {
	IBusConfiguration setProperty(InstinctConfigKeys name, Object value);

	<T> T getProperty(InstinctConfigKeys name, T defaultValue);

	boolean hasProperty(InstinctConfigKeys name);

	IBusConfiguration addConfigurationErrorHandler(ConfigurationErrorHandler handler);

	void handleError(ConfigurationError error);

	EventBusConfiguration addPublicationErrorHandler(IPublisherErrorHandler handler);

	Collection<IPublisherErrorHandler> getRegisteredPublicationErrorHandlers();
}
