/*
 * Base for the annotation scanners: it keeps the scanned publisher and subscriber endpoints,
 * grouped by class, and checks that each publisher can feed the subscribers on its channel.
 * validateWithSubscribers walks the consumer map. When a subscriber's parameter type cannot take
 * the publisher's return type, it calls validateTransformerDefinition, which uses
 * getTransformersParameterizedReturnType to learn the transformer's output type. A failed check
 * throws instead of returning false, so the first bad definition stops the scan. The map under
 * CONSUMER_INDEX must be filled before publishers are validated, or the lookup finds nothing to
 * iterate.
 */
package in.net.talnomex.instinct.config;

import in.net.talnomex.instinct.AbstractEventTransformer;
import in.net.talnomex.instinct.annotation.Transform;
import in.net.talnomex.instinct.common.PubSubEndpointHolder;
import in.net.talnomex.instinct.common.SubscribeEndpointHolder;
import in.net.talnomex.instinct.error.IllegalConfigurationException;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractTypeScanner implements IScanner {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AbstractTypeScanner.class);
	protected static final int PRODUCER_INDEX = 1;
	protected static final int CONSUMER_INDEX = 2;
	/**
	 * The outer key is PRODUCER_INDEX or CONSUMER_INDEX. The inner map groups endpoint sets by
	 * class, so one lookup picks the side and the class.
	 */
	protected final Map<Integer, Map<Class<?>, Set<PubSubEndpointHolder>>> holder = new HashMap<Integer, Map<Class<?>, Set<PubSubEndpointHolder>>>();
	protected final Set<String> channelIds = new HashSet<>();
	protected Map<Class, Object> contextResourceHolder;
	/**
	 * This is static, so each constructor call replaces the list shared by all scanner instances.
	 * It holds the package prefixes java, javax and junit.
	 */
	protected static List<String> SKIP_PACKAGE_WITH;
	protected Map<String, Set<InstinctCpScanner.MethodRefHolder>> instinctAnnotationMap;

	AbstractTypeScanner() {
		SKIP_PACKAGE_WITH = Arrays.asList(new String[] { "java", "javax", "junit" });
	}

	/**
	 * Returns the second type argument of the first parameterized superclass found when walking up
	 * from clazz; for MyTransformer extends AbstractEventTransformer<Order, Invoice> that is
	 * Invoice. The class also needs a public no-arg constructor, because getConstructor() throws
	 * NoSuchMethodException otherwise, and that is rethrown as IllegalConfigurationException.
	 */
	public Class getTransformersParameterizedReturnType(Class clazz) {
		Class confClass = clazz;
		if (clazz == null || !AbstractEventTransformer.class.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException("invalid class input:" + clazz);
		}
		try {
			if (clazz.getConstructor() == null) {
				throw new IllegalConfigurationException(
						"configured transformer does not have default constructor.");
			}
		} catch (NoSuchMethodException | SecurityException e) {
			LOGGER.error(
					"exception while looking up for default constructor in configured transformer : {}",
					clazz, e);
			throw new IllegalConfigurationException(e);

		}
		Type superclassType = null;
		// Climbs one level per pass. Reaching Object, whose generic superclass is null, means no
		// parameterized superclass was found and ends in IllegalConfigurationException.
		do {
			superclassType = clazz.getGenericSuperclass();
			if (superclassType == null) {
				throw new IllegalConfigurationException("Transformer implementation \"" + confClass.getName() + "\" should extend AbstractEventTransformer class with a proper generic definition.");
			}
			clazz = clazz.getSuperclass();
		} while (!ParameterizedType.class.isAssignableFrom(superclassType.getClass()));

		// The argument must be a plain class; a type variable or a nested generic type would fail
		// this cast.
		return (Class) ((ParameterizedType) superclassType)
				.getActualTypeArguments()[1];
	}

	private boolean validateTransformerDefinition(Method publisherMethod,
																								SubscribeEndpointHolder subscribeMethod) {
		String channelId = subscribeMethod.getChannelId();

		Transform transformAn = publisherMethod
				.getAnnotation(Transform.class);
		if (transformAn == null) {
			throw new IllegalConfigurationException(
					"Use @Transform annotation if publish method : "
							+ publisherMethod + " return type : "
							+ publisherMethod.getReturnType()
							+ " is not assignable to subscriber method "
							+ subscribeMethod.getEndpoint()
							+ " parameter type : "
							+ subscribeMethod.getEndpoint().getJavaMethod()
							.getParameterTypes());
		}
		boolean configured = false;
		for (Transform.Transformer tns : transformAn.value()) {
			if (channelId.equals(tns.channelId())) {
				configured = true;
				Class returnType = getTransformersParameterizedReturnType(tns
						.transformer());
			if (!subscribeMethod.getEndpoint().getJavaMethod()
						.getParameterTypes()[0].isAssignableFrom(returnType)) {
				LOGGER.error(
							"transform method return type \"{}\" should be assignable to subscriber method parameter type \"{}\", method def : {}",
						returnType,
						subscribeMethod.getEndpoint().getJavaMethod()
								.getParameterTypes()[0],
							publisherMethod);
					throw new IllegalConfigurationException(
							"transform method return type should be assignable to subscriber method parameter type.");
				}
				break;
			}
		}
		if (!configured) {
			throw new IllegalConfigurationException(
					"Transformer is not configured for subscriber with channelId:"
							+ channelId);
		}
		return true;
	}

	/**
	 * Checks the publisher method against every subscriber on the same channel.
	 */
	protected boolean validateWithSubscribers(Method method, String channel) {
		boolean used = false;
		String mName = method.getName();
		Class mClass = method.getDeclaringClass();

			for (Map.Entry<Class<? extends Object>, Set<PubSubEndpointHolder>> subscribers : holder.get(CONSUMER_INDEX).entrySet()) {
				for (PubSubEndpointHolder ep : subscribers.getValue()) {
					if (channel.equals(ep.getChannelId())) {
						// A method that both publishes and subscribes on the same channel,
						// directly or through an override, is rejected before any type check.
						if (ReflectionUtils.isOverriddenRelation(ep.getEndpoint().getJavaMethod(), method)) {
							throw new RuntimeException("Publish and Subscribe annotations on same/overridden methods [" + ep + ", "
									+ method + "], with same channelId [" + ep.getChannelId() + "], are not allowed");
						}
						Class[] types = ep.getEndpoint().getParameterTypes();
						// Exactly one parameter is required, so types[0] below is the event type.
						if (types.length != 1) {
							throw new IllegalConfigurationException("Subscriber annotation have one parameter count.");
						}
						// A transformer is required unless the subscriber's parameter type is the
						// publisher return type or a supertype of it.
						if (!types[0].isAssignableFrom(method.getReturnType())) {
							if (!validateTransformerDefinition(method,
									(SubscribeEndpointHolder) ep)) {
								throw new IllegalConfigurationException(
										"Publisher return type and subscriber parameter type should be same.");
							}
						}
						if (!used) {
							used = true;
						}
					}
				}
			}
			// False when no subscriber shares the channel, which is not treated as an error here.
			return used;
		}
		@Override
		public void setResourceHolder(Map<Class, Object> holder) {
			// Keeps the given map itself, not a copy.
			this.contextResourceHolder = holder;

	}
}
