package in.net.talnomex.instinct;

import in.net.talnomex.instinct.annotation.BeanFactory;
import in.net.talnomex.instinct.error.ApplicationSetupException;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;

import javassist.ClassPool;
import javassist.NotFoundException;
import javassist.bytecode.LocalVariableAttribute;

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
	ExchangeRuntime.UserBeanFactoryHandler.BeanFactoryMetaData getFactoryMetaData(Class<?> clazz) {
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
	 * comes from the factory method whose paramName is that parameter's name: static methods of the
	 * bean factory type, or methods of a factory instance made by its no-argument constructor or
	 * returned by its static instanceMethod.
	 */
	Object getInstanceWithUserFactory(ExchangeRuntime.UserBeanFactoryHandler.BeanFactoryMetaData metaData, Class<?> clazz) {
		try {
			final Object factory = metaData.hasStaticMethods ? null
					: metaData.hasConstructorAccess ? ReflectionUtils.getInstanceOf(metaData.beanFactory)
							: ReflectionUtils.getStaticMethod(metaData.beanFactory, metaData.instanceMethod).invoke(null);
			final String[] names = parameterNames(metaData.configuredCons);
			final Object[] args = new Object[names.length];
			for (int i = 0; i < args.length; i++) {
				for (BeanFactory.FactoryMethod method : metaData.factoryMethods) {
					if (method.paramName().equals(names[i])) {
						args[i] = metaData.beanFactory.getMethod(method.factoryMethod()).invoke(factory);
					}
				}
			}
			return ReflectionUtils.getInstanceOf(clazz, metaData.configuredCons.getParameterTypes(), args);
		} catch (Exception e) {
			throw new ApplicationSetupException("exception while creating bean through its bean factory: " + metaData, e);
		}
	}

	/**
	 * Reads the constructor's parameter names from the local variable table of its class file, which
	 * javac writes with -g. Slot 0 holds this; long and double take two slots.
	 */
	private static String[] parameterNames(Constructor<?> constructor) throws NotFoundException {
		final Class<?>[] types = constructor.getParameterTypes();
		final LocalVariableAttribute table = (LocalVariableAttribute) ClassPool.getDefault()
				.get(constructor.getDeclaringClass().getName())
				.getConstructor(MethodType.methodType(void.class, types).toMethodDescriptorString())
				.getMethodInfo().getCodeAttribute().getAttribute(LocalVariableAttribute.tag);
		if (table == null) {
			throw new ApplicationSetupException("no parameter names in the class file of " + constructor.getDeclaringClass().getName() + ", compile it with -g");
		}
		final String[] names = new String[types.length];
		int slot = 1;
		for (int i = 0; i < names.length; i++) {
			names[i] = table.variableNameByIndex(slot);
			slot += types[i] == long.class || types[i] == double.class ? 2 : 1;
		}
		return names;
	}

	/**
	 * Creates a bean of the class: through its user bean factory when one declares factory methods,
	 * else through the public no-argument constructor.
	 */
	Object newBean(Class<?> clazz) {
		final ExchangeRuntime.UserBeanFactoryHandler.BeanFactoryMetaData metaData = getFactoryMetaData(clazz);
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
