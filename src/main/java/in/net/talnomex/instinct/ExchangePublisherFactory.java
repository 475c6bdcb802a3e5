package in.net.talnomex.instinct;

import in.net.talnomex.instinct.common.PubSubEndpointHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bean factory for publisher beans: one enhanced bean per publisher class.
 */
class ExchangePublisherFactory extends PublisherFactory {

	private static final boolean ASYNC = false;

	/**
	 * Builds one publisher bean per class from runtime.getPublishers(), which builds the channels of
	 * its endpoints.
	 */
	void init(ExchangeRuntime runtime) {
		this.runtime = runtime;
		beanHolder = new HashMap<>();
		for (Map.Entry<Class<? extends Object>, Set<PubSubEndpointHolder>> pMethods : runtime.getPublishers().entrySet()) {
			try {
				beanHolder.put(pMethods.getKey(), ChannelBuilderFactory.getDefaultEnhancedChannelBuilder(runtime)
						.getSubscriberBean(runtime, pMethods.getKey(), pMethods.getValue()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	<B> void addBean(Class<B> beanType, B beanRef, boolean override) {
		if (beanHolder.containsKey(beanType) && !override) {
			throw new RuntimeException("ideally new instance should not be created if already exist.");
		}
		beanHolder.put(beanType, beanRef);
	}

	@Override
	public <B> B getBean(Class<B> beanType, boolean singleton) {
		return super.getBean(beanType, singleton, ASYNC);
	}
}
