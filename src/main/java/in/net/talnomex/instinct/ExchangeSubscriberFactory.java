/*
 * Builds and keeps the subscriber beans of a runtime: init asks the default enhanced channel
 * builder for one bean per subscriber class the runtime reports and stores it by class. Any
 * builder failure aborts init with a RuntimeException wrapping the cause. Lookups go to the
 * superclass with async fixed to false.
 */
package in.net.talnomex.instinct;

import in.net.talnomex.instinct.common.PubSubEndpointHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Bean Factory for a Subscriber bean.
 * 
 *
 */
class ExchangeSubscriberFactory extends SubscriberFactory {

	private static final boolean ASYNC = false;

	void  init(ExchangeRuntime runtime)  {
		this.runtime = runtime;
		// A new map is created, so calling init again discards all earlier beans.
		beanHolder = new HashMap<>();
		for (Map.Entry<Class<? extends Object>, Set<PubSubEndpointHolder>> sMethods : runtime.getSubscribers().entrySet()) {
			try {
				beanHolder.put(
						sMethods.getKey(),
						ChannelBuilderFactory.getDefaultEnhancedChannelBuilder(runtime).getSubscriberBean(
								sMethods.getKey(),
								sMethods.getValue()
								)
						);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}


	@Override
	<B> void addBean(Class<B> beanType, B beanRef, boolean override) {
		// A duplicate type without override throws; with override the old bean is replaced.
		if (beanHolder.containsKey(beanType) && !override) {
			throw new RuntimeException("ideally new instance should not be created if already exist.");
		}
		beanHolder.put(beanType, beanRef);
	}

	@Override
	public <B> B getBean(Class<B> beanType, boolean singleton)  {
		return super.getBean(beanType, singleton, ASYNC);
	}

}
