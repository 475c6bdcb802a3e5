/*
 * Mutable bus settings: a property map keyed by InstinctConfigKeys plus ordered lists of
 * configuration and publication error handlers. Setters and adders return this so calls can be
 * chained. handleError passes one error to every configuration handler.
 */
package in.net.talnomex.instinct.config;

import in.net.talnomex.instinct.error.IPublisherErrorHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventBusConfiguration implements IBusConfiguration {
	private final Map<InstinctConfigKeys, Object> properties = new HashMap<>();
	private final List<ConfigurationErrorHandler> configurationErrorHandlers = new LinkedList<>();
	private final List<IPublisherErrorHandler> publicationErrorHandlers = new ArrayList<>();
	private boolean remoteEnabled = false;

	public EventBusConfiguration() {
		// The base-package key is present from construction, so hasProperty reports it before any
		// setProperty call.
		properties.put(InstinctConfigKeys.SCAN_BASE_PACKAGE_KEY, "");
		remoteEnabled = false;
	}
	public void setConfiguration(EventBusConfiguration config) {
		remoteEnabled = false;
	}

	public boolean isRemoteEnabled() {
		return remoteEnabled;
	}

	@Override
	public IBusConfiguration setProperty(InstinctConfigKeys name, Object value) {
		properties.put(name, value);
		return this;
	}

	public IBusConfiguration setProperty(InstinctConfigProperty property) {
		properties.put(property.key, property.value);
		return this;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getProperty(InstinctConfigKeys name, T defaultValue) {
		// A key stored with null returns null, not the default. The cast is unchecked, so a wrong
		// T fails with ClassCastException where the caller uses the result.
		return properties.containsKey(name) ? (T) properties.get(name) : defaultValue;
	}

	@Override
	public boolean hasProperty(InstinctConfigKeys name) {
		return properties.containsKey(name);
	}

	@Override
	public IBusConfiguration addConfigurationErrorHandler(ConfigurationErrorHandler handler) {
		configurationErrorHandlers.add(handler);
		return this;
	}

	@Override
	public void handleError(ConfigurationError error) {
		// Handlers run in registration order, and one that throws stops the rest.
		for (ConfigurationErrorHandler errorHandler : configurationErrorHandlers) {
			errorHandler.handle(error);
		}
	}

	@Override
	public final EventBusConfiguration addPublicationErrorHandler(IPublisherErrorHandler handler) {
		publicationErrorHandlers.add(handler);
		return this;
	}

	@Override
	public Collection<IPublisherErrorHandler> getRegisteredPublicationErrorHandlers() {
		// A read-only view over the live list, so handlers added later show up in it.
		return Collections.unmodifiableCollection(publicationErrorHandlers);
	}

	public int getCoreCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static class InstinctConfigProperty {
		private InstinctConfigKeys key;
		private Object value;

		public InstinctConfigProperty(InstinctConfigKeys key, Object value) {
			this.key = key;
			this.value = value;
		}
		
	}
}
