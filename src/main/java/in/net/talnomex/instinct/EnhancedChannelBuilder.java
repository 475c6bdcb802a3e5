/*
 * Produces the exchange's beans. Subscriber beans go straight through the runtime's subscriber
 * enhancer. Publisher beans are instances of a class generated once per user class with Javassist
 * and cached in the runtime's class pool. Before generating, each publisher endpoint is wired to a
 * channel made of the subscribers that share its channel id, and paired with a dispatcher and an
 * optional transformer in a Route. The routes are kept in a static array of the generated class,
 * which each override reads after the user method returns.
 */
package in.net.talnomex.instinct;

import in.net.talnomex.instinct.channel.IChannel;
import in.net.talnomex.instinct.channel.RuntimeAdvancedChannelBuilder;
import in.net.talnomex.instinct.common.PubSubEndpointHolder;
import in.net.talnomex.instinct.common.PublisherEndpointHolder;
import in.net.talnomex.instinct.dispatch.IEventDispatcher;
import in.net.talnomex.instinct.error.ApplicationSetupException;
import in.net.talnomex.instinct.error.IPublisherErrorHandler;
import in.net.talnomex.instinct.error.IPublisherErrorHandlerFactory;
import in.net.talnomex.instinct.error.PostCommandException;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;

/**
 * The exchange's channel builder. It creates subscriber beans, and publisher beans as instances of
 * a generated subclass of the user class, "<class>$PublisherImpl", whose @Publish methods run the
 * original and then publish the result on the channel of each of their endpoints.
 */
public final class EnhancedChannelBuilder extends RuntimeAdvancedChannelBuilder {

	/**
	 * Appended to the user class name both for the generated class and for its key in the
	 * runtime's class pool, so the lookup in getSubscriberBean finds what createPublisherClass
	 * stored.
	 */
	private static final String PUBLISHER_SUFFIX = "$PublisherImpl";
	/**
	 * The injected publish call reads this public static field, and createPublisherClass sets it
	 * by reflection only after the class is loaded.
	 */
	private static final String ROUTES_FIELD = "instinct$routes";

	EnhancedChannelBuilder(ExchangeRuntime runtime) {
		super(runtime);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <B> B getSubscriberBean(Class<B> type, Set<PubSubEndpointHolder> endpoints) {
		// Goes through newBean, so a @BeanFactory of the type is honoured; the endpoints are not
		// used here.
		return (B) runtime.subscriberEnhancer.newBean(type);
	}

	@Override
	protected <B> Object getSubscriberBean(ExchangeRuntime runtime, Class<B> type, Set<PubSubEndpointHolder> publishers) {
		// With no publisher endpoints given, a plain bean of the user type is created and no class
		// is generated.
		if (publishers == null) {
			return getSubscriberBean(type, null);
		}
		// A class already in the runtime's pool is reused, so a later call for the same type only
		// creates another instance of it.
		GenClassHolder holder = getClassPool(runtime).get(type.getName() + PUBLISHER_SUFFIX);
		if (holder == null) {
			holder = createPublisherClass(runtime, type, publishers);
		}
		// newBean walks up from the generated class to the user class to find bean factory
		// metadata, so factory-built publishers still get their constructor arguments.
		return runtime.subscriberEnhancer.newBean(holder.getClazz());
	}

	/**
	 * Builds the channel and the route of each endpoint, then the publisher class, whose static
	 * routes field holds, for each overridden method, the routes of its endpoints.
	 */
	private GenClassHolder createPublisherClass(ExchangeRuntime runtime, Class<?> type, Set<PubSubEndpointHolder> publishers) {
		// Insertion order fixes the index each override uses into the routes field, so the index
		// compiled into an override and its array slot below must stay in step.
		final Map<Method, List<Route>> routes = new LinkedHashMap<>();
		try {
			for (PubSubEndpointHolder holder : publishers) {
				final PublisherEndpointHolder endpoint = (PublisherEndpointHolder) holder;
				// The channel is built from every subscriber endpoint of the runtime with the same
				// channel id, before the class is generated.
				endpoint.setChannel(getChannelImpl(runtime, endpoint, subscribersOf(runtime, endpoint.getChannelId())));
				// Without a configured transformer the route passes the result on unchanged; a
				// transformer class needs a public no-argument constructor.
				final AbstractEventTransformer<Object, Object> transformer = endpoint.getTransformer() == null ? null
						: ReflectionUtils.getInstanceOf(endpoint.getTransformer().getValue());
				// Several endpoints of one Java method, for example on two channels, share one
				// list, so that method's single override publishes to all of them.
				routes.computeIfAbsent(endpoint.getEndpoint().getJavaMethod(), method -> new ArrayList<>())
						.add(new Route(endpoint, runtime.createDispatcher(endpoint), transformer));
			}
			final ClassPool pool = ClassPool.getDefault();
			final CtClass userClass = pool.get(type.getName());
			// The generated class extends the user class, so a publisher bean can be used wherever
			// the user type is expected.
			final CtClass genClass = pool.makeClass(type.getName() + PUBLISHER_SUFFIX, userClass);
			genClass.addInterface(pool.get(IEnhancedPublisher.class.getName()));
			// Row i holds the routes of the method whose override was given index i.
			genClass.addField(CtField.make("public static " + Route.class.getName() + "[][] " + ROUTES_FIELD + ";", genClass));
			final Route[][] routesByMethod = new Route[routes.size()][];
			int index = 0;
			for (Map.Entry<Method, List<Route>> methodRoutes : routes.entrySet()) {
				final Method method = methodRoutes.getKey();
				// delegator makes an override that calls the user class's method with the same
				// arguments; lookup by name and JVM descriptor tells overloads apart.
				final CtMethod override = CtNewMethod.delegator(userClass.getMethod(method.getName(),
						MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString()), genClass);
				// insertAfter runs after a normal return, with $_ holding the result and ($w)
				// boxing a primitive one; a void method passes null. Example: the second method
				// gets index 1 and publishes through instinct$routes[1].
				override.insertAfter(Route.class.getName() + ".publish(" + ROUTES_FIELD + "[" + index + "], ($w)$_);");
				genClass.addMethod(override);
				// The post-increment ties this row to the index just compiled into the override.
				routesByMethod[index++] = methodRoutes.getValue().toArray(new Route[0]);
			}
			// The static field can only be set once the class is loaded, and must be set before
			// any override runs.
			final Class<?> clazz = genClass.toClass();
			clazz.getField(ROUTES_FIELD).set(null, routesByMethod);
			final GenClassHolder holder = new GenClassHolder(clazz, genClass);
			// Stored under the generated class name, which is the key getSubscriberBean looks up.
			getClassPool(runtime).put(clazz.getName(), holder);
			return holder;
		} catch (Exception e) {
			// A Javassist, reflection or channel-building failure ends generation as one
			// ApplicationSetupException.
			throw new ApplicationSetupException("exception while generating publisher class for " + type.getName(), e);
		}
	}

	/**
	 * Collects, across all subscriber classes, the endpoints whose channel id equals the given
	 * one; the list is empty when nothing subscribes. channelId must not be null, as equals is
	 * called on it.
	 */
	private static Collection<PubSubEndpointHolder> subscribersOf(ExchangeRuntime runtime, String channelId) {
		final List<PubSubEndpointHolder> subscribers = new ArrayList<>();
		for (Set<PubSubEndpointHolder> endpoints : runtime.getSubscribers().values()) {
			for (PubSubEndpointHolder endpoint : endpoints) {
				if (channelId.equals(endpoint.getChannelId())) {
					subscribers.add(endpoint);
				}
			}
		}
		return subscribers;
	}

	/**
	 * Publishes the results of one publisher endpoint: transforms them if configured, and hands
	 * them to the endpoint's dispatcher.
	 */
	public static final class Route {
		private final PublisherEndpointHolder endpoint;
		private final IEventDispatcher<Object> dispatcher;
		private final AbstractEventTransformer<Object, Object> transformer;

		Route(PublisherEndpointHolder endpoint, IEventDispatcher<Object> dispatcher,
				AbstractEventTransformer<Object, Object> transformer) {
			this.endpoint = endpoint;
			this.dispatcher = dispatcher;
			this.transformer = transformer;
		}

		/**
		 * Called by the generated publisher method with its result.
		 */
		public static void publish(Route[] routes, Object result) {
			// Routes run in the order their endpoints were iterated; an exception a route rethrows
			// stops the remaining routes.
			for (Route route : routes) {
				route.publish(result);
			}
		}

		/**
		 * A null result of a null-safe endpoint is not published. A failure goes to the endpoint's
		 * publisher error handler, or to the caller when its factory gives none.
		 */
		@SuppressWarnings("unchecked")
		private void publish(Object result) {
			// Checked before transforming, so a null-safe endpoint never passes null to its
			// transformer.
			if (result == null && endpoint.isSafe()) {
				return;
			}
			try {
				final Object message = transformer == null ? result : transformer.transform(result);
				final IChannel<Object> channel = endpoint.subscriber();
				// An async endpoint needs a dispatcher implementing IAsyncEventDispatcher;
				// otherwise the cast throws a ClassCastException, which the catch below handles
				// like any other failure.
				if (endpoint.isAsync()) {
					((IEventDispatcher.IAsyncEventDispatcher<Object>) dispatcher).dispatchAsync(channel, message);
				} else {
					dispatcher.dispatch(channel, message);
				}
			} catch (RuntimeException e) {
				// Only RuntimeExceptions are caught, from the transformer as well as from
				// dispatching; the factory is asked for a handler at each failure.
				final IPublisherErrorHandler<Object, PostCommandException<Object>> handler = ((IPublisherErrorHandlerFactory<Object>) endpoint
						.getErrorHander()).getErrorHandler();
				if (handler == null) {
					throw e;
				}
				// The handler gets the untransformed result and the endpoint name; after it
				// returns, publishing continues with the next route.
				handler.handleError(new PostCommandException<>(e, result, endpoint.getEndpoint().getName()));
			}
		}
	}
}
