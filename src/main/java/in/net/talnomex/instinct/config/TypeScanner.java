/*
 * Finds methods annotated with Publish and Subscribe through a classpath scan, checks their
 * declarations, and indexes the resulting endpoints by declaring class in a producer map and a
 * consumer map. The constructor gathers the annotated method references. scan then builds
 * subscriber endpoints, then publisher endpoints, and drops any publisher channel that fails
 * validateWithSubscribers. It next registers each declaring class's BeanFactory constructors with
 * the ExchangeRuntime and logs the channel graph. Singleton error-handler factories are cached in
 * contextResourceHolder, so one instance serves every endpoint that names that factory class.
 */
package in.net.talnomex.instinct.config;

import in.net.talnomex.instinct.AbstractEventTransformer;
import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.annotation.BeanFactory;
import in.net.talnomex.instinct.annotation.Publish;
import in.net.talnomex.instinct.annotation.Subscribe;
import in.net.talnomex.instinct.annotation.Transform;
import in.net.talnomex.instinct.common.ISubscriberResponseHandler;
import in.net.talnomex.instinct.common.InstinctThreadBehavior;
import in.net.talnomex.instinct.common.PubSubEndpointHolder;
import in.net.talnomex.instinct.common.PublisherEndpointHolder;
import in.net.talnomex.instinct.common.SubscribeEndpointHolder;
import in.net.talnomex.instinct.error.IPublisherErrorHandlerFactory;
import in.net.talnomex.instinct.error.ISubscriberErrorHandlerFactory;
import in.net.talnomex.instinct.error.IllegalConfigurationException;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.reflect.FastClass;
import net.sf.cglib.reflect.FastMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeScanner extends AbstractTypeScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(TypeScanner.class);

	/**
	 * Records channel-to-channel links as endpoints are read; in this class it is read back only
	 * by printChainFlow for debug logging.
	 */
	private IntegrationGraph graph = new IntegrationGraph();

	public TypeScanner() {
		// Passes a null package array; Arrays.toString renders that as "null" in the debug log.
		this(null);
	}

	public TypeScanner(String[] basePackage) {
		LOGGER.debug("input base package to scan for framework context : {}", Arrays.toString(basePackage));
		// Both index maps must exist before scanning, because the populate methods call
		// holder.get(...) and use the result without a null check.
		holder.put(PRODUCER_INDEX, new HashMap<Class<? extends Object>, Set<PubSubEndpointHolder>>());
		holder.put(CONSUMER_INDEX, new HashMap<Class<? extends Object>, Set<PubSubEndpointHolder>>());


		// The returned map is keyed by annotation class name, and populatePublishers and
		// populateSubscriber later look up entries by the Publish and Subscribe class names.
		instinctAnnotationMap = InstinctCpScanner.getMethodsAnnotatedAsPublishers(basePackage, Publish.class.getName(), Subscribe.class.getName(), BeanFactory.class.getName());
	}

	/**
	 * True when the classpath scan returned no entries at all, so the caller can tell that nothing
	 * was configured.
	 */
	public boolean isInstinctAnnotationMapEmpty() {
		return instinctAnnotationMap.isEmpty();
	}

	@Override
	public void scan(ExchangeRuntime runtime) {

		// subscribers are populated first, publishers validate against them
		populateSubscriber();

		// Publishers come second because validateWithSubscribers needs the consumer index already
		// filled.
		populatePublishers();

		// Bean-factory registration runs over producer classes and then consumer classes; a class
		// with both kinds of endpoint appears in both maps and is visited once per map.
		for(Map.Entry<Class<? extends Object>, Set<PubSubEndpointHolder>> endpoints : holder.get(PRODUCER_INDEX).entrySet()) {
			populateConstructorFactory(runtime, endpoints.getKey(), endpoints.getValue());
		}

		for(Map.Entry<Class<? extends Object>, Set<PubSubEndpointHolder>> endpoints : holder.get(CONSUMER_INDEX).entrySet()) {
			populateConstructorFactory(runtime, endpoints.getKey(), endpoints.getValue());
		}

		printChainFlow();

	}

	private void printChainFlow() {
		// Skips the graph walk entirely unless debug logging is on.
		if(!LOGGER.isDebugEnabled()) return;
		for(ChannelNode n : graph.node) {
			printFlow(n, 1);
		}
	}

	/**
	 * Logs a node's channel when it has successors, then each direct successor, recursing only
	 * into successors that have their own successors.
	 */
	private void printFlow(ChannelNode n, int nest) {
		if(!n.next.isEmpty()){
			LOGGER.debug(n.channel + ":");			
		}
		for(ChannelNode nx : n.next) {
			LOGGER.debug("\"" + nx.channel + "\" " );
			if(!nx.next.isEmpty()){
				printFlow(nx, nest + 1);
			}
		}
	}

	/*
	 * validates : If declaring class is an interface or an abstract class, or the method modifier is abstract
			then - Instinct annotations can not be defined
		Else	- try to access default constructor, if default constructor accessible then true
				else throw {@link IllegalConfigurationException}
	 */
	private boolean validateDefaultConstructor(Method m) {

		if(m.getDeclaringClass().isInterface() || Modifier.isAbstract(m.getDeclaringClass().getModifiers())) {
			LOGGER.error("Instinct annotations can not be defined on interface/abstract class members: {}", m);
			throw new IllegalConfigurationException("Instinct annotations can not be defined on interface/abstract class members.");
		}

		if(Modifier.isAbstract(m.getModifiers())) {
			LOGGER.error("Instinct annotations can not be defined on abstract members: {}", m);
			throw new IllegalConfigurationException("Instinct annotations can not be defined on abstract members.");
		}
		Constructor<?> defCons = null;
		try {
			// getConstructor finds only a public no-argument constructor; a missing or non-public
			// one raises NoSuchMethodException, which is rethrown as
			// IllegalConfigurationException.
			defCons = m.getDeclaringClass().getConstructor();
		} catch (NoSuchMethodException | SecurityException e) {
			LOGGER.warn("exception while looking up for default constructor in class:{}", m.getDeclaringClass(), e);
			throw new IllegalConfigurationException("exception while loking up for default constructor in class:" + m.getDeclaringClass());
		}
		if(defCons==null)
			throw new IllegalConfigurationException("Default constructor required in the configured class: " + m.getDeclaringClass());
		return true;
	}

	/**
	 * For every endpoint of one configured class, this checks the declaring class's public
	 * constructors for a BeanFactory annotation and registers the factory with the runtime.
	 */
	private void populateConstructorFactory(ExchangeRuntime runtime, Class<? extends Object> configuredPubSub, Collection<PubSubEndpointHolder> mths) {
		// Local to this call, so duplicate factory types are skipped only within one class's
		// endpoint set, not across the producer and consumer maps.
		HashSet<Class> scanned = new HashSet<Class>();

		for (PubSubEndpointHolder mth : mths) {

			// Every endpoint in the set shares this declaring class, so the same constructors are
			// re-read per endpoint and the scanned set stops repeat registration.
			Class clazz = mth.getEndpoint().getDeclaringClass();

			//find if any constructor exposes bean factory
			for(Constructor<?> ctr : clazz.getConstructors()) {
				BeanFactory bfAnn = ReflectionUtils.getAnnotation(ctr, BeanFactory.class, null);
				if(bfAnn!=null) {
					Class<? extends Object> beanFactoryCl = bfAnn.type();
					// populate if not already done.
					if(scanned.contains(beanFactoryCl)) continue;
					scanned.add(beanFactoryCl);
					//configure BeanFactory
					boolean cons = false;
					// validateStaticMethodDef returns true only for static factory methods reached
					// through STATIC_ACCESSOR, and it throws when static methods are paired with
					// any other instanceMethod. validateConstructorRefDef is consulted only
					// otherwise. It returns true for the constructor path and false for the
					// named-instance-method path, and it throws on any other combination.
					if(!validateStaticMethodDef(bfAnn)) {
						cons = validateConstructorRefDef(bfAnn);
					}
					// The two boolean arguments select the access path. Constructor reference
					// passes (false, true, null). A named accessor passes (false, false, name).
					// Static factories pass (true, false, null). For example, hasStaticMethods
					// true with STATIC_ACCESSOR makes validateStaticMethodDef return true, leaves
					// cons false, and takes the third branch.
					if(cons) {
						runtime.registerBeanFactoryInstance(mth, ctr, bfAnn.type(), bfAnn.factoryMethods(), false, true, null);
					} else if(!cons && !BeanFactory.STATIC_ACCESSOR.equals(bfAnn.instanceMethod())) {
						runtime.registerBeanFactoryInstance(mth, ctr, bfAnn.type(), bfAnn.factoryMethods(), false, false, bfAnn.instanceMethod());
					} else if (!cons && BeanFactory.STATIC_ACCESSOR.equals(bfAnn.instanceMethod()) && bfAnn.hasStaticMethods()) {
						runtime.registerBeanFactoryInstance(mth, ctr, bfAnn.type(), bfAnn.factoryMethods(), true, false, null);
					} else {
						throw new IllegalConfigurationException("check beanFactory annotation configuration.");
					}
				}
			}
		}
	}

	/*
	 * static factory methods require the static accessor as instance method, else throw error
	 * each one of the factory methods defined must be static else throw error 
	 */
	private boolean validateStaticMethodDef(BeanFactory bfAnn) {
		// Static factory methods are rejected unless instanceMethod equals STATIC_ACCESSOR.
		if(bfAnn.hasStaticMethods() && !BeanFactory.STATIC_ACCESSOR.equals(bfAnn.instanceMethod())) {
			LOGGER.error("can not have static method access on instance reference.");
			throw new IllegalConfigurationException("can not have static method access on instance reference.");
		} else if(bfAnn.hasStaticMethods() && BeanFactory.STATIC_ACCESSOR.equals(bfAnn.instanceMethod())) {
			for(BeanFactory.FactoryMethod m : bfAnn.factoryMethods()) {
				try {
					// Every declared factory method must resolve as a static method on the factory
					// type; any Throwable from the lookup, including a missing method, becomes a
					// configuration error naming the method and class.
					ReflectionUtils.getStaticMethod(bfAnn.type(), m.factoryMethod());
				} catch (Throwable e) {
					throw new IllegalConfigurationException("input factory method is expected to be static but is not" +" ::: " + "method : " + m.factoryMethod()+", " + "class : "+bfAnn.type().getName());
				}
			}
			return true;
		}
		// Reached only when the annotation declares no static methods, which sends the caller to
		// validateConstructorRefDef.
		return false;
	}

	/*
	 *  if constructor referencing the bean then constructor should be visible 
	 */
	private boolean validateConstructorRefDef(BeanFactory bfAnn) {
		// With no static methods and the static accessor, the bean is built through a constructor
		// of the factory type, which must be visible.
		if(!bfAnn.hasStaticMethods() && BeanFactory.STATIC_ACCESSOR.equals(bfAnn.instanceMethod())) {
			try {
				Constructor<?> ctr = ReflectionUtils.getConstructorsOf(bfAnn.type(), null);
				// A null lookup result is treated the same as a lookup exception, as an invisible
				// constructor.
				if(ctr==null) {
					throw new IllegalConfigurationException("constructor not visible");
				}
				return true;
			} catch (NoSuchMethodException | SecurityException e) {
				throw new IllegalConfigurationException("constructor not visible", e);
			}
		} else if(!bfAnn.hasStaticMethods() && !BeanFactory.STATIC_ACCESSOR.equals(bfAnn.instanceMethod())) {
			try {
				// if normal bean then method should be static
				ReflectionUtils.getStaticMethod(bfAnn.type(), bfAnn.instanceMethod());
				return false;
			} catch (Throwable e) {
					throw new IllegalConfigurationException("instanceMethod not defined properly.", e);
			}
		}
		throw new IllegalConfigurationException("check configuration ::: " + "hasStaticMethods : " + bfAnn.hasStaticMethods() + ", instanceMethod : " + bfAnn.instanceMethod());
	}

	/**
	 * Accepts only methods that are public, non-static and non-final; for example, a public static
	 * method fails the static test and throws.
	 */
	private void validateAccessModifier(Method m) {
		if(Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()) && !Modifier.isFinal(m.getModifiers())) {
			return ;
		}
		LOGGER.error("Illegal Instinct annotation configuration on:{}", m);
		throw new IllegalConfigurationException("Instinct event propagation annotations should be on public/non-static/non-final members, as even propagation can be done to members across different modules and are acessed via Object reference.");
	}

	private void populatePublishers() {
		//populate publishers  :
		for(InstinctCpScanner.MethodRefHolder methodRef : instinctAnnotationMap.get(Publish.class.getName())) {
			Member m = InstinctCpScanner.getMemberFromDescriptor(methodRef.getMethodFullKey());
			// Fields and constructors matched by the scan are skipped without error.
			if(!(m instanceof Method)) continue;//TODO implement fields and constructors

			Publish publishAnnotation = ((Method)m).getAnnotation(Publish.class);

			// A resolved method that lacks the Publish annotation at runtime is ignored.
			if(publishAnnotation == null) continue;

			// Methods declared in a response-handler implementation are rejected outright, not
			// skipped.
			if(ISubscriberResponseHandler.class.isAssignableFrom(m.getDeclaringClass())) {
				throw new IllegalConfigurationException("Publish and Subscribe methods can not be defined in "+
						"ISubscriberResponseHandler implementation : " + m.getDeclaringClass());
			}

			populatePublishers((Method)m,
					publishAnnotation.nullSafe(),
					publishAnnotation.active(),
					publishAnnotation.id(),
					publishAnnotation.threadBehavior(),
					publishAnnotation.behavior(),
					publishAnnotation.errorHandler());
		}
	}

	private void populatePublishers(Method m, boolean safe, boolean active, String[] channelIds, InstinctThreadBehavior threadBehavior, InstinctThreadBehavior.InstinctWaitBehavior behavior, Class<? extends IPublisherErrorHandlerFactory> errorHandler) {
		// Inactive publishers return before the modifier check, so they are never validated.
		if(!active) return;

		LOGGER.trace("population for Publisher called : {}", m);

		validateAccessModifier(m);

		// A void publisher is skipped before its class gets an index entry.
		if(m.getReturnType().equals(void.class)){
			LOGGER.info("Publish annotated method \"{}\" in class \"{}\" is of void return type hence will act as a normal method.", m.getName(), m.getDeclaringClass());
			return;
		}

		// The entry is created before the channel loop, so a class whose every channel is skipped
		// still maps to an empty set, and populateConstructorFactory then does nothing for it.
		if(!holder.get(PRODUCER_INDEX).containsKey(m.getDeclaringClass())) holder.get(PRODUCER_INDEX).put(m.getDeclaringClass(), new HashSet<PubSubEndpointHolder>());

		// One FastMethod is built per method and shared by every channel it publishes to.
		FastMethod endpoint = FastClass.create(m.getDeclaringClass()).getMethod(m);

		for (String channelId : channelIds) {
			// validateWithSubscribers reads the consumer index built earlier in scan; a failing
			// channel is logged and skipped, while the other channels continue.
			if(!validateWithSubscribers(m, channelId)) {
				LOGGER.warn("skipping channelId as no consumers configured for it: " + m.getDeclaringClass() + " -> " + m.getName() + " -> " + channelId);
				continue;
			}

			Transform ann = ReflectionUtils.getAnnotation(endpoint.getJavaMethod(), Transform.class);
			ChannelTransformerHolder channelTransformers = null;
			if(ann!=null){
				// When several transformers name this channel, the last one wins; with no match
				// the holder stays null.
				for(Transform.Transformer tns : ann.value()) {
					if(tns.channelId().equals(channelId)) {
						channelTransformers = new ChannelTransformerHolder(tns.channelId(), tns.transformer());
					}
				}
			}

			// a method that also subscribes links its subscribed channel to the published one
			Subscribe subAnn = ReflectionUtils.getAnnotation(endpoint.getJavaMethod(), Subscribe.class);
			// A method that also subscribes adds an edge from its subscribed channel to this
			// channel; otherwise the channel is recorded with no successor.
			if(subAnn!=null) {
				graph.add(subAnn.id(), channelId);				
			} else {
				graph.add(channelId, null);				
			}

			try {
				LOGGER.trace("adding publisher ref to holder::: {}", endpoint);	

				// The error-handler factory is resolved per channel, so a non-singleton factory
				// class yields a new instance for each channel.
				holder.get(PRODUCER_INDEX).get(m.getDeclaringClass()).add(new PublisherEndpointHolder(safe, 
						endpoint, 
						channelId, 
						threadBehavior, 
						behavior, 
						getPublisherErrorHandlerInstance(errorHandler),
						channelTransformers
						));
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				// Any failure building the holder, including factory instantiation, aborts the
				// scan as an unchecked exception.
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Factories that implement the single-instance interface are created once and cached in
	 * contextResourceHolder keyed by class. For example, two publishers naming the same singleton
	 * factory get the same object, while other factory classes are instantiated on every call.
	 */
	private IPublisherErrorHandlerFactory getPublisherErrorHandlerInstance(Class<? extends IPublisherErrorHandlerFactory> errorHandler) throws Exception {
		if(IPublisherErrorHandlerFactory.ISinglePublisherErrorHandlerFactory.class.isAssignableFrom(errorHandler)) {
			if(!contextResourceHolder.containsKey(errorHandler)) {
				LOGGER.debug("creating single instance of Publisher ErrorHandlerFactory : {} ", errorHandler);
				IPublisherErrorHandlerFactory factory = ReflectionUtils.getInstanceOf(errorHandler);
				contextResourceHolder.put(errorHandler, factory);
				return factory;
			} else {
				LOGGER.debug("retriving single instance of Publisher ErrorHandlerFactory : {}", errorHandler);
				return (IPublisherErrorHandlerFactory) contextResourceHolder.get(errorHandler);
			}
		}
		return ReflectionUtils.getInstanceOf(errorHandler);
	}

	private void populateSubscriber() {
		//get subscribers
		for(InstinctCpScanner.MethodRefHolder methodRef : instinctAnnotationMap.get(Subscribe.class.getName())) {
			Member m = InstinctCpScanner.getMemberFromDescriptor(methodRef.getMethodFullKey());
			if(!(m instanceof Method)) continue;//TODO implement fields and constructors

			// As with publishers, subscriber methods inside a response-handler implementation
			// abort the scan.
			if(ISubscriberResponseHandler.class.isAssignableFrom(m.getDeclaringClass())) {
				throw new IllegalConfigurationException("Publish and Subscribe methods can not be defined in "+
						"ISubscriberResponseHandler implementation : " + m.getDeclaringClass());
			}

			populateSubscriber((Method)m);
		}
	}

	private void populateSubscriber(Method m) {
		// The single-parameter check runs before the annotation and active checks, so it applies
		// to every resolved method.
		if(m.getParameterTypes().length != 1) 
			throw new IllegalConfigurationException("Subscriber annotation should be on method with parameter type as instanceOf publisher with same channelId and parameter count should be one:" + m);

		validateAccessModifier(m);

		Subscribe s = m.getAnnotation(Subscribe.class);

		if(s==null) return;

		// Unlike publishers, an inactive subscriber has already passed the parameter and modifier
		// checks before it is dropped.
		if(!s.active()) return;

		String channelId = s.id();

		ISubscriberResponseHandler respHandler = null;

		try {
			// A fresh response handler is instantiated for each subscriber method.
			respHandler = ReflectionUtils.getInstanceOf(s.responseHandler());
		} catch (Exception e) {
			throw new RuntimeException(
					"ISubscriberResponseHandler type defined in Subscriber annotation cannot be instantiated : "+ 
							s.responseHandler() +
							", for : "+
							m.getName() +
							"method in class : "+ 
							m.getDeclaringClass()
					);
		}

		if(!holder.get(CONSUMER_INDEX).containsKey(m.getDeclaringClass())) holder.get(CONSUMER_INDEX).put(m.getDeclaringClass(), new HashSet<PubSubEndpointHolder>());

		FastMethod endpoint = FastClass.create(m.getDeclaringClass()).getMethod(m);

		try {

			// A null result means the communication mode is neither PUB_SUB nor P2P.
			Subscribe.ComModel comModelConfigured = getComModel(s.communicationModel(), s.order());
			if(comModelConfigured==null) {
				throw new IllegalConfigurationException("Communication model and order config not as expected:[" + s.communicationModel() + "," + s.order() + "]");
			}

			LOGGER.trace("adding subscriber ref ::: {}", endpoint);	

			SubscribeEndpointHolder subscriber;

			// The holder is assigned inside the add call so the hybrid flag can be set on the same
			// object after it is indexed.
			holder.get(CONSUMER_INDEX).get(m.getDeclaringClass()).add(
					subscriber = new SubscribeEndpointHolder(endpoint, 
							channelId,
							respHandler, 
							getSubscriberErrorHandlerInstance(s.errorHandler()),
							FilterScannerHandler.scanFilters(m),
							comModelConfigured
							)
					);
			
			// a subscriber that also publishes is a hybrid endpoint
			if(m.getAnnotation(Publish.class) !=null) {
				// Only a subscriber that also carries Publish is marked hybrid.
				subscriber.setHybrid(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed and then rethrown wrapped, so any error here stops the
			// scan.
			throw new RuntimeException(e);
		}

		// Registers the subscribed channel as a node with no incoming source.
		graph.add(null, channelId);
	}

	/**
	 * An order of -1 selects the mode's default; any other value picks that instance. For example,
	 * PUB_SUB with order 3 gives PubSub.getInstance(3), and an unknown mode yields null.
	 */
	private Subscribe.ComModel getComModel(Subscribe.ComMode comMode, short order) {
		if(Subscribe.ComMode.PUB_SUB == comMode)
			return order==-1?Subscribe.PubSub.getDefault():Subscribe.PubSub.getInstance(order);
		else if(Subscribe.ComMode.P2P == comMode)
			return order==-1?Subscribe.P2P.getDefault():Subscribe.P2P.getInstance(order);
		return null;
	}

	private ISubscriberErrorHandlerFactory getSubscriberErrorHandlerInstance(Class errorHandler) throws Exception {		
		if(ISubscriberErrorHandlerFactory.ISingleSubscriberErrorHandlerFactory.class.isAssignableFrom(errorHandler)) {
			if(!contextResourceHolder.containsKey(errorHandler)) {
				LOGGER.debug("creating single instance of Subscriber ErrorHandlerFactory : {} ", errorHandler);
				ISubscriberErrorHandlerFactory factory = (ISubscriberErrorHandlerFactory) ReflectionUtils.getInstanceOf(errorHandler);
				contextResourceHolder.put(errorHandler, factory);
				return factory;
			} else {
				LOGGER.debug("retriving single instance of Subscriber ErrorHandlerFactory : {}", errorHandler);
				return (ISubscriberErrorHandlerFactory) contextResourceHolder.get(errorHandler);
			}
		}
		return (ISubscriberErrorHandlerFactory) ReflectionUtils.getInstanceOf(errorHandler);
	}

	/**
	 * Holds one channel id and its transformer class as an immutable pair passed to the publisher
	 * endpoint holder.
	 */
	private static final class ChannelTransformerHolder implements Map.Entry<String, Class<? extends AbstractEventTransformer>> {

		private String _channelId;
		@SuppressWarnings("rawtypes") 
		private Class<? extends AbstractEventTransformer> _transformer;

		public ChannelTransformerHolder(String channelId, Class<? extends AbstractEventTransformer> transformer) {
			_channelId = channelId;
			_transformer = transformer;
		}

		@Override
		public String getKey() {
			return _channelId;
		}

		@Override
		public Class<? extends AbstractEventTransformer> getValue() {
			return _transformer;
		}

		@Override
		public Class<? extends AbstractEventTransformer> setValue(Class<? extends AbstractEventTransformer> value) {
			// The pair is fixed once built, so replacing the transformer is refused.
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public <T> Set<PubSubEndpointHolder> getPublishers(Class<T> clazz) {
		// Returns null for a class with no active publishers, since this is a plain map lookup.
		return holder.get(PRODUCER_INDEX).get(clazz);
	}

	@Override
	public <T> Set<PubSubEndpointHolder> getSubscribers(Class<T> clazz) {
		return holder.get(CONSUMER_INDEX).get(clazz);
	}

	@Override
	public Map<Class<? extends Object>, Set<PubSubEndpointHolder>> getAllPublishers() {
		// Returns the index map itself, not a copy, so callers see and can change the scanner's
		// state.
		return holder.get(PRODUCER_INDEX);
	}

	@Override
	public Map<Class<? extends Object>, Set<PubSubEndpointHolder>> getAllSubscribers() {
		return holder.get(CONSUMER_INDEX);
	}
}
