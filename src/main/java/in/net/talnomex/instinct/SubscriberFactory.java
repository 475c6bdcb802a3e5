/*
 * Hands out subscriber beans: singletons come from beanHolder keyed by class; other requests build
 * a new subscriber through the default enhanced channel builder, passing the publishers registered
 * for that type.
 */
package in.net.talnomex.instinct;

import java.util.Map;
import java.util.Set;

abstract class SubscriberFactory extends IBeanFactory {
	
	protected Map<Class<? extends Object>, Object> beanHolder;
	protected ExchangeRuntime runtime;
	
	@Override
	public <B> B getBean(Class<B> beanType) throws Exception {
		return getBean(beanType, false);
	}
	
	@SuppressWarnings("unchecked")
	protected <B> B  getBean(Class<B> beanType, boolean singleton, boolean async){
		if(singleton){
			// Map.get gives null when no singleton is registered for the type.
			return (B) beanHolder.get(beanType); 
		}
		return (B) ChannelBuilderFactory.getDefaultEnhancedChannelBuilder(runtime).getSubscriberBean(runtime, beanType, (Set) runtime.getPublishers().get(beanType));
	};	
	
	@Override
	public <B> boolean containsBean(Class<B> beanType) {
		// Only singletons held in beanHolder count; types served by the builder report false.
		return beanHolder.containsKey(beanType);
	};

}
