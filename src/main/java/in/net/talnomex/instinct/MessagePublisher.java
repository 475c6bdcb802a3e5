/*
 * Owns one publisher factory per instance, exposes it, and forwards init to it.
 */
package in.net.talnomex.instinct;

/**
 * 
 * Publisher instance manager.
 * 
 *
 */
class MessagePublisher {

	private final  ExchangePublisherFactory PUB_FACTORY = new ExchangePublisherFactory();

	PublisherFactory exchangePublisherFactory() {
		return PUB_FACTORY;
	}

	public void init(ExchangeRuntime runtime) {
		PUB_FACTORY.init(runtime);
	}
}
