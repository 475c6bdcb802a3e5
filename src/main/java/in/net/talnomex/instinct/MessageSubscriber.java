/*
 * Owns one subscriber factory per instance, exposes it, and forwards init to it unchanged.
 */
package in.net.talnomex.instinct;

/**
 * 
 * Subscriber instance manager.
 * 
 *
 */
class MessageSubscriber {

	private final  ExchangeSubscriberFactory SUB_FACTORY = new ExchangeSubscriberFactory();

	final ExchangeSubscriberFactory exchangeSubscriberFactory() {
		return SUB_FACTORY;
	}

	final void init(ExchangeRuntime runtime) {
		SUB_FACTORY.init(runtime);
	}
}
