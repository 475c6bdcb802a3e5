/*
 * Resolves beans for the runtime from two factories, pFactory and sFactory, which are not assigned
 * here and must be set before any lookup or the checks throw RuntimeException. getBeanInstance
 * prefers the publisher factory when both hold the type and throws BeanTypeNotPresent when neither
 * does, while getBeanInstanceInternal checks subscribers first and then publishers.
 */
package in.net.talnomex.instinct;

import in.net.talnomex.instinct.config.EventBusConfiguration;
import in.net.talnomex.instinct.error.BeanTypeNotPresent;

abstract class MessageTransporter extends ExchangeRuntime {



	protected IBeanFactory pFactory, sFactory;

	public MessageTransporter(IExchange provider, EventBusConfiguration configuration_) {
		super(provider, configuration_);
	}

	<B> B getSubscriberBeanInstance(Class<B> beanType, boolean singleton)  throws Exception {
		if (sFactory == null) throw new RuntimeException("sFactory not instanciated.");
		if (!singleton) sFactory.getBean(beanType, false);
		// Returns null when the factory lacks the type, so the caller can fall through to the
		// other factory.
		if (sFactory.containsBean(beanType)) return sFactory.getBean(beanType, singleton);
		return null;
	}

	<B>B getPublisherBeanInstance(Class<B> beanType, boolean singleton)  throws Exception {
		if (pFactory == null) throw new RuntimeException("pFactory not instanciated.");
		if (!singleton) pFactory.getBean(beanType, false);
		if (pFactory.containsBean(beanType)) return pFactory.getBean(beanType, singleton);
		return null;
	}
	@Override
	<B > void addBeanInstance(Class<B> beanType, B typeRef, boolean subscriber, boolean publisher) {
		// If both flags are true only the subscriber factory receives the bean; override is false,
		// so the subscriber factory throws when the type already has a bean.
		if (subscriber) sFactory.addBean(beanType, typeRef, false);
		else if (publisher) pFactory.addBean(beanType, typeRef, false);
		else throw new IllegalArgumentException("bean either should be publisher or subscriber.");
	}


	@Override
	protected <B> B getBeanInstance(Class<B> beanType, boolean singleton) throws BeanTypeNotPresent {
		if (beanType == null) throw new IllegalArgumentException("bean type input can not be null.");
		if (sFactory == null || pFactory == null) throw new RuntimeException("illegal state, factories not instantiated.");
		// Example: a type held by both factories is served by pFactory; one held only by sFactory
		// is served by sFactory.
		if (sFactory.containsBean(beanType)) {
			//give preference to publisher if loaded, else fallback to subscriberCtx
			return pFactory.containsBean(beanType) ? 
					pFactory.getBean(beanType, singleton)
					: sFactory.getBean(beanType, singleton);
		} else if (pFactory.containsBean(beanType)) return pFactory.getBean(beanType, singleton);
		throw new BeanTypeNotPresent("Desired bean type " + beanType.getName() 
				+ " not loaded to Instinct Context, check for package name passed"
				+ " as input to scan via Instinct constructor.");
	}




	@Override
	protected <B> B getBeanInstanceInternal(Class<B> beanType, boolean singleton) throws Exception {
		B beanRef = null;
		//look up sctx:
		if ((beanRef = getSubscriberBeanInstance(beanType, singleton)) != null) 
			return beanRef;
		//look up pctx:
		else if ((beanRef = getPublisherBeanInstance(beanType, singleton)) != null) 
			return beanRef;
		// Reached only when neither factory holds the type, and unlike getBeanInstance it throws a
		// plain Exception.
		throw new Exception("desired type bean not found in the context.");			
	}

}
