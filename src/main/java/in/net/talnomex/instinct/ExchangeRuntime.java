/*
 * Holds the state of one exchange: a property map seeded with a random id, the scanners that find
 * publisher and subscriber types, the generated channels and classes, and one subscriber and one
 * publisher manager. The constructor runs every scanner and creates the managers; postInit must
 * then be called to build subscriber beans, then publisher beans, and finally to bind those beans
 * to the endpoints of synthetic channels. Dispatchers made for publisher endpoints are queued as
 * runtime components and drained by shutdown. Subclasses supply how beans are stored and looked
 * up.
 */
package in.net.talnomex.instinct;

import in.net.talnomex.instinct.annotation.BeanFactory;
import in.net.talnomex.instinct.annotation.TODO;
import in.net.talnomex.instinct.channel.ChannelHolder;
import in.net.talnomex.instinct.channel.IChannel;
import in.net.talnomex.instinct.common.ApplicationMonitor;
import in.net.talnomex.instinct.common.ApplicationThreadFactory;
import in.net.talnomex.instinct.common.Properties;
import in.net.talnomex.instinct.common.PubSubEndpointHolder;
import in.net.talnomex.instinct.common.PublisherEndpointHolder;
import in.net.talnomex.instinct.common.SubscribeEndpointHolder;
import in.net.talnomex.instinct.config.EventBusConfiguration;
import in.net.talnomex.instinct.config.IScanner;
import in.net.talnomex.instinct.config.InstinctConfigKeys;
import in.net.talnomex.instinct.dispatch.AsyncEventDispatchers;
import in.net.talnomex.instinct.dispatch.DefaultAsyncEventDispatcher;
import in.net.talnomex.instinct.dispatch.IEventDispatcher;
import in.net.talnomex.instinct.dispatch.SyncEventDispatchers;
import in.net.talnomex.instinct.error.BeanTypeNotPresent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExchangeRuntime {

	private static Logger LOGGER = LoggerFactory.getLogger(ExchangeRuntime.class);

	private final ApplicationMonitor monitor;
	private final IExchange provider;
	private final Map<String, Object> properties = new HashMap<>();
	private final Set<IScanner> scanners;
	private final EventBusConfiguration eventBusConfig;
	private final ApplicationThreadFactory appThreadFactory;
	private MessagePublisher publisher;
	private MessageSubscriber subscriber;

	/**
	 * FIFO queue filled by createDispatcher and emptied by shutdown, so components are stopped in
	 * the order they were created.
	 */
	@TODO(todo = "add runtime components for better control.")
	private final Queue<RuntimeComponent> runtimeComponents = new LinkedList<>();



	/**
	 * Set by getMessageSubscriberFactory and checked by getMessagePublisherFactory, which enforces
	 * that subscriber factories are requested before publisher ones.
	 */
	protected boolean subscribersInitDone = false;


	/**
	 * Keyed by channel id through addGenChannelHandler; postInit walks it to bind subscriber
	 * instances in synthetic channels.
	 */
	protected final Map<String, ChannelHolder> genChannels = new HashMap<>();
	protected final Map<String, GenClassHolder> genClassPool = new HashMap<>();


	/**
	 * The same map instance is handed to every scanner in initScanners, so all scanners share one
	 * resource store.
	 */
	protected final Map<Class, Object> resourceHolder = new HashMap<>();

	/**
	 * Field initializers run before the constructor body, so the enhancer receives this runtime
	 * while provider, config and scanners are still unassigned.
	 */
	final SubscriberEnhancer subscriberEnhancer = new SubscriberEnhancer(this);

	final UserBeanFactoryHandler factoryHandler = new UserBeanFactoryHandler();


	protected ExchangeRuntime(IExchange provider, EventBusConfiguration configuration_) {
		this.provider = provider;
		this.eventBusConfig = configuration_;
		this.monitor = new ApplicationMonitor(eventBusConfig);
		this.appThreadFactory = ApplicationThreadFactory.getInstance(configuration_);
		// Each runtime gets a fresh random id under the common Id key; add can overwrite it.
		this.properties.put(Properties.Common.Id, UUID.randomUUID().toString());
		Set<IScanner> lScanners = new HashSet<>();
		// Only an Instinct provider contributes a scanner; any other provider leaves the scanner
		// set empty, so getPublishers and getSubscribers return empty maps.
		if (Instinct.class.isInstance(provider)) {
			// The scanner is told whether to continue when the base-package scan finds nothing,
			// defaulting to false.
			lScanners.add(Instinct.class.cast(provider).scanner(configuration_.getProperty(InstinctConfigKeys.CONTINUE_IF_BASE_PACKAGE_SCAN_FAIL, false)));
		} 
		this.scanners = Collections.unmodifiableSet(lScanners);
		// Runs while the subclass constructor has not yet run its body or field initializers, so
		// init must not rely on subclass state.
		init();
	}

	private void init() {
		initScanners();
		this.publisher = new MessagePublisher();
		this.subscriber = new MessageSubscriber();
	}

	/**
	 * Subscriber beans are built first because the publisher side may depend on them;
	 * updateSubscribersInGenChannel comes last because it reads both bean maps.
	 */
	protected void postInit() {
		// init subscribers, and store factory in instinctContext. 
		// init publisherfactory AFTER subscriberFactory is loaded completely.
		this.subscriber.init(this);
		this.publisher.init(this);
		updateSubscribersInGenChannel();
	}

	public ApplicationThreadFactory getAppThreadFactory() {
		return appThreadFactory;
	}

	/**
	 * For each synthetic channel, reflectively calls its no-argument getEndpointsInChannel and
	 * gives every endpoint an instance: hybrid endpoints take the publisher bean of their
	 * declaring class, others the subscriber bean, after which the endpoint is enhanced.
	 * Reflection failures are logged and that channel is skipped; a missing bean throws
	 * RuntimeException and aborts startup.
	 */
	private void updateSubscribersInGenChannel() {
		for (Map.Entry<String, ChannelHolder> ch : genChannels.entrySet()) {
			IChannel ich = ch.getValue().getChannelRef();
			// Non-synthetic channels are left untouched.
			if (!ich.isSynthetic()) continue;
			LOGGER.debug("updating subscriber instances in synthetic channel : {}", ich.getName());
			Method getEndpointsInChannel;
			Collection<SubscribeEndpointHolder> endpoints = null;
			try {
				// Passing null as the parameter-type array selects the method with no parameters.
				getEndpointsInChannel = ich.getClass().getMethod("getEndpointsInChannel", null);
				endpoints = (Collection<SubscribeEndpointHolder>) getEndpointsInChannel.invoke(ich, null);
				// Both maps are read directly from the factories, so they must already be filled
				// by postInit's init calls.
				Map<Class<? extends Object>, Object> beans = publisher.exchangePublisherFactory().beanHolder;
				Map<Class<? extends Object>, Object> subBeans = subscriber.exchangeSubscriberFactory().beanHolder;
				for (SubscribeEndpointHolder ep: endpoints) {
					// For example, an endpoint marked hybrid whose declaring class has only a
					// subscriber bean hits the exception below, even if subBeans holds that class.
					if (ep.isHybrid()) {
						if (beans.containsKey(ep.getEndpoint().getDeclaringClass())) {
							ep.setInstanceRef(beans.get(ep.getEndpoint().getDeclaringClass()));
						} else {
							throw new RuntimeException("type mapping issue, subscriber declaring type : " + ep.getEndpoint().getDeclaringClass().getName() + ", is not loaded as publisher bean but is marked hybrid.");
						}
					} else {
						try {
							if (subBeans.containsKey(ep.getEndpoint().getDeclaringClass())) {
								ep.setInstanceRef(subBeans.get(ep.getEndpoint().getDeclaringClass()));
							} else {
								throw new RuntimeException("have nno clue why this code is here. check and rectify.");
							}
						} catch (Exception e) {
							LOGGER.error("error while instantiating subscriber class ref: {}", ep.getEndpoint().getDeclaringClass(), e);
							throw new RuntimeException("error while instantiating subscriber class ref.");
						}
					}
					// Runs only after setInstanceRef, so the enhancer sees the bound instance.
					subscriberEnhancer.enhanceSubscriber(ep);
				}
			} catch (NoSuchMethodException | SecurityException e) {
				LOGGER.error(
						"error while getting method ref for:getEndpointsInChannel() in synthetic channelImpl: {}:{}", 
						new Object[] {ich.getClass().getName(), ch.getKey(),e}
						);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				LOGGER.error(
						"error while invoking method :getEndpointsInChannel() in synthetic channelImpl: {}:{}",
						new Object[] {ich.getClass().getName(), ch.getKey(),e}
						);
			}
		}
	}

	/**
	 * Each scanner gets the shared resourceHolder before scan, so anything scan stores lands in
	 * that map.
	 */
	private void initScanners() {
		for (IScanner scanner: scanners) {
			scanner.setResourceHolder(resourceHolder);
			scanner.scan(this);
		}	
	}

	public EventBusConfiguration config() {
		return eventBusConfig;
	}

	/**
	 * Returns the publisher factory only after getMessageSubscriberFactory has been called at
	 * least once; otherwise throws RuntimeException.
	 */
	protected IBeanFactory getMessagePublisherFactory(boolean async) {
		if (subscribersInitDone) {
			return publisher.exchangePublisherFactory();
		} else {
			throw new RuntimeException("Subscriber init not done, need subscribers load complete before publishers init.");
		}
	}

	/**
	 * Calling this is what flips subscribersInitDone, whether or not the subscriber factory has
	 * been initialised yet.
	 */
	protected IBeanFactory getMessageSubscriberFactory(boolean async) {
		subscribersInitDone = true;
		return subscriber.exchangeSubscriberFactory();
	}

	/**
	 * The value is cast unchecked to the caller's type, so a wrong T surfaces as
	 * ClassCastException at the call site; a key stored with a null value returns null rather than
	 * throwing.
	 */
	public <T> T get(String key) {
		if (contains(key))
			return (T) properties.get(key);
		else 
			throw new IllegalStateException("The property " + key + " is not available in this runtime");

	}
	abstract <B> void addBeanInstance(Class<B> beanType, B typeRef, boolean subscriber, boolean publisher);

	protected abstract <B> B getBeanInstance(Class<B> beanType, boolean singleton) throws BeanTypeNotPresent;
	
	protected abstract <B> B getBeanInstanceInternal(Class<B> beanType, boolean singleton) throws Exception;

	/**
	 * Creates and starts the dispatcher of a publisher endpoint, and keeps it until shutdown.
	 */
	IEventDispatcher<Object> createDispatcher(PublisherEndpointHolder endpoint) {
		// Async endpoints get a default async dispatcher configured with the endpoint's threading
		// and wait behaviour; sync endpoints get the default sync dispatcher.
		final IEventDispatcher<Object> dispatcher = endpoint.isAsync()
				? AsyncEventDispatchers.getDefaultDispatcher(this, endpoint.getThreadingBehavior(), endpoint.getWaitBehavior())
				: SyncEventDispatchers.getDefaultDispatcher();
		// Every dispatcher returned here must also be a RuntimeComponent, otherwise this cast
		// throws ClassCastException.
		final RuntimeComponent component = (RuntimeComponent) dispatcher;
		component.init();
		// Queued so that shutdown can stop and destroy it later.
		runtimeComponents.add(component);
		return dispatcher;
	}

	/**
	 * Stops each asynchronous dispatcher and destroys every component; the runtime keeps none.
	 */
	void shutdown() {
		RuntimeComponent component;
		// poll removes each component, so the queue ends empty and a second shutdown does nothing.
		while ((component = runtimeComponents.poll()) != null) {
			// Async dispatchers are stopped before destroy so dispatching ends first.
			if (component instanceof DefaultAsyncEventDispatcher) {
				((DefaultAsyncEventDispatcher<?>) component).stopDispatch();
			}
			component.destroy();
		}
	}

	/**
	 * A second holder with the same id replaces the first.
	 */
	public void addGenChannelHandler(String channelId, ChannelHolder cHolder) {
		genChannels.put(channelId, cHolder);
	}

	/**
	 * Merges the publisher maps of all scanners into one read-only map; when two scanners report
	 * the same class, the set from whichever scanner is iterated later replaces the earlier one,
	 * and HashSet order is unspecified.
	 */
	Map<Class<? extends Object>, Set<PubSubEndpointHolder>> getPublishers() {
		Map<Class<? extends Object>, Set<PubSubEndpointHolder>> lmap = new HashMap<>();
		for (IScanner scan: scanners) {
			for (Map.Entry<Class<? extends Object>, Set<PubSubEndpointHolder>> methods : scan.getAllPublishers().entrySet()) {
				lmap.put(methods.getKey(), methods.getValue());
			}
		}
		return Collections.unmodifiableMap(lmap);
	}

	/**
	 * 
	 * Returns all the subscribers registered during startup.
	 * 
	 * 
	 * @return Map<Class<? extends Object>, Set<PubSubEndpointHolder>> {@link Map}
	 */
	Map<Class<? extends Object>, Set<PubSubEndpointHolder>> getSubscribers() {
		// Same merge as getPublishers, applied to the scanners' subscriber maps.
		Map<Class<? extends Object>, Set<PubSubEndpointHolder>> lmap = new HashMap<>();
		for (IScanner scan: scanners) {
			for (Map.Entry<Class<? extends Object>, Set<PubSubEndpointHolder>> methods : scan.getAllSubscribers().entrySet()) {
				lmap.put(methods.getKey(), methods.getValue());
			}
		}
		return Collections.unmodifiableMap(lmap);
	}

	public IExchange getProvider() {		
		return provider;
	}


	/**
	 * Returns the live key view of the property map, so later add calls appear in it and removing
	 * from it removes properties.
	 */
	public Collection<String> getKeys() {
		return this.properties.keySet();
	}

	/**
	 * Overwrites any existing value for the key and returns this so calls can be chained.
	 */
	public ExchangeRuntime add(String key, Object property) {
		properties.put(key, property);
		return this;
	}

	public boolean contains(String key) {
		return properties.containsKey(key);
	}

	public boolean isRemoteEnabled() {
		return eventBusConfig.isRemoteEnabled();
	}

	public void registerBeanFactoryInstance(final PubSubEndpointHolder endpointHolder,
			final Constructor<? extends Object> configuredCons, final Class<? extends Object> beanFactory,
			final BeanFactory.FactoryMethod[] factoryMethods, final boolean hasStaticMethods, final boolean hasConstructorAccess,
			final String instanceMethod) {

		 // Wraps the arguments into one metadata record; the handler keeps only the first record
		 // per declaring class.
		 factoryHandler.registerBeanFactoryInstance(endpointHolder,
				new UserBeanFactoryHandler.BeanFactoryMetaData(beanFactory, configuredCons, factoryMethods, instanceMethod, hasStaticMethods, hasConstructorAccess));
	};
	
	/**
	 * Maps each endpoint's declaring class to the bean factory metadata registered for it.
	 */
	static final class UserBeanFactoryHandler {
		
		private final Map<Class<?>, BeanFactoryMetaData> typeBeanFactory = new HashMap<>();

		void registerBeanFactoryInstance(final PubSubEndpointHolder endpointHolder, final BeanFactoryMetaData metaData)  {
			// First registration wins; later ones for the same declaring class are silently
			// ignored.
			if (!typeBeanFactory.containsKey(endpointHolder.getEndpoint().getDeclaringClass())) {
				typeBeanFactory.put(endpointHolder.getEndpoint().getDeclaringClass(), metaData);
			}
		}

		/**
		 * Returns null when no factory was registered for the class.
		 */
		BeanFactoryMetaData getBeanFactoryConfig(Class<? extends Object> pubSubClass) {
			return this.typeBeanFactory.get(pubSubClass);
		}
		
		/**
		 * Record of how a user bean factory builds instances: the factory class, its configured
		 * constructor, the factory methods, the instance method name and the static and
		 * constructor access flags.
		 */
		static final class BeanFactoryMetaData {
			
			final Class<? extends Object> beanFactory; 
			final BeanFactory.FactoryMethod[] factoryMethods;
			final String instanceMethod;
			final boolean hasStaticMethods;
			final boolean hasConstructorAccess;
			final Constructor<? extends Object> configuredCons;
			
			public BeanFactoryMetaData(final  Class<? extends Object> beanFactory, 
					final Constructor<? extends Object> configuredCons, final BeanFactory.FactoryMethod[] factoryMethods, 
					final String instanceMethod, final boolean hasStaticMethods, final boolean hasConstructorAccess) {
				
				this.beanFactory = beanFactory;
				this.configuredCons = configuredCons;
				this.factoryMethods = factoryMethods;
				this.instanceMethod = instanceMethod;
				this.hasStaticMethods = hasStaticMethods;
				this.hasConstructorAccess = hasConstructorAccess;
			}
			
			
			@Override
			public String toString() {
				// Null fields are left out of the text instead of printed as null.
				return "BeanFactoryMetaData [" + (beanFactory != null ? "beanFactory=" + beanFactory + ", " : "")
						+ (factoryMethods != null ? "factoryMethods=" + Arrays.toString(factoryMethods) + ", " : "")
						+ (instanceMethod != null ? "instanceMethod=" + instanceMethod + ", " : "")
						+ "hasStaticMethods=" + hasStaticMethods + ", hasConstructorAccess=" + hasConstructorAccess
						+ ", " + (configuredCons != null ? "configuredCons=" + configuredCons : "") + "]";
			}
		}


		@Override
		public String toString() {
			return "UserBeanFactoryHandler [" + (typeBeanFactory != null ? "typeBeanFactory=" + typeBeanFactory : "")
					+ "]";
		}
		
		
	}




	
}
