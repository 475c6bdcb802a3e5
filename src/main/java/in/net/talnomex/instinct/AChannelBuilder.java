package in.net.talnomex.instinct;

import in.net.talnomex.instinct.common.PubSubEndpointHolder;

import java.util.Map;
import java.util.Set;

/**
 * Base of the channel builders: builds the beans of the exchange and the channels between them.
 */
public abstract class AChannelBuilder {

	protected final ExchangeRuntime runtime;

	protected AChannelBuilder(final ExchangeRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * The runtime's pool of generated classes, by class name.
	 */
	protected Map<String, GenClassHolder> getClassPool(final ExchangeRuntime runtime) {
		return runtime.genClassPool;
	}

	/**
	 * Creates the subscriber bean of the type.
	 */
	protected abstract <B> B getSubscriberBean(Class<B> type, Set<PubSubEndpointHolder> endpoints);

	/**
	 * Creates a fresh bean of the type: an enhanced publisher instance when publishers is not null.
	 */
	protected abstract <B> Object getSubscriberBean(ExchangeRuntime runtime, Class<B> type,
			Set<PubSubEndpointHolder> publishers);
}
