package in.net.talnomex.instinct;

import in.net.talnomex.instinct.config.EventBusConfiguration;

/**
 * The runtimes an exchange can run on.
 */
final class Capability {

	private Capability() {
	}

	static final class Capabilities {

		private Capabilities() {
		}

		/**
		 * The in-process runtime: scans the provider's packages and holds the bean factories.
		 */
		static ExchangeRuntime getDefaultExchangeCapability(IExchange provider, EventBusConfiguration configuration) {
			return new LocalExchangeRuntime(provider, configuration);
		}
	}

	private static final class LocalExchangeRuntime extends MessageTransporter {

		LocalExchangeRuntime(IExchange provider, EventBusConfiguration configuration) {
			super(provider, configuration);
			// The subscriber factory must be taken first: it unlocks the publisher factory.
			sFactory = getMessageSubscriberFactory(false);
			pFactory = getMessagePublisherFactory(false);
		}
	}
}
