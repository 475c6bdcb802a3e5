package in.net.talnomex.instinct;

import in.net.talnomex.instinct.error.ApplicationSetupException;
import in.net.talnomex.instinct.util.ReflectionUtils;

/**
 * Base of the classes that create the exchange's beans, honouring a @BeanFactory constructor of
 * the user class behind a generated subclass.
 */
abstract class AbstractEnhancer {

	protected final ExchangeRuntime runtime;

	protected AbstractEnhancer(ExchangeRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * Returns the bean factory metadata of the class, or of the nearest superclass that has one, so
	 * that a generated subclass finds that of its user class; null when none has.
	 */
	ExchangeRuntime.UserBeanFactoryHandler.BeanFactoryMetaData getFactoryMetData(Class<?> clazz) {
		for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
			final ExchangeRuntime.UserBeanFactoryHandler.BeanFactoryMetaData metaData = runtime.factoryHandler.getBeanFactoryConfig(type);
			if (metaData != null) {
				return metaData;
			}
		}
		return null;
	}

	/**
	 * Creates an instance of the class through the configured constructor's signature. Each argument
	 * comes from a factory method of the bean factory type, in the order of the constructor's
	 * parameters: static methods, or methods of a factory instance made by its no-argument
	 * constructor or returned by its static instanceMethod.
	 */
	Object getInstanceWithUserFactory(ExchangeRuntime.UserBeanFactoryHandler.BeanFactoryMetaData metaData, Class<?> clazz) {
		try {
			final Object factory = metaData.hasStaticMethods ? null
					: metaData.hasConstructorAccess ? ReflectionUtils.getInstanceOf(metaData.beanFactory)
							: ReflectionUtils.getStaticMethod(metaData.beanFactory, metaData.instanceMethod).invoke(null);
			final Object[] args = new Object[metaData.factoryMethods.length];
			for (int i = 0; i < args.length; i++) {
				args[i] = metaData.beanFactory.getMethod(metaData.factoryMethods[i].factoryMethod()).invoke(factory);
			}
			return ReflectionUtils.getInstanceOf(clazz, metaData.configuredCons.getParameterTypes(), args);
		} catch (Exception e) {
			throw new ApplicationSetupException("exception while creating bean through its bean factory: " + metaData, e);
		}
	}

	/**
	 * Creates a bean of the class: through its user bean factory when one declares factory methods,
	 * else through the public no-argument constructor.
	 */
	Object newBean(Class<?> clazz) {
		final ExchangeRuntime.UserBeanFactoryHandler.BeanFactoryMetaData metaData = getFactoryMetData(clazz);
		if (metaData != null && metaData.factoryMethods != null && metaData.factoryMethods.length != 0) {
			return getInstanceWithUserFactory(metaData, clazz);
		}
		try {
			return ReflectionUtils.getInstanceOf(clazz);
		} catch (Exception e) {
			throw new ApplicationSetupException("exception while creating bean of " + clazz.getName(), e);
		}
	}
}
