package in.net.talnomex.instinct.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Reflection helpers shared by the scanner, the channel builders and the enhancers.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * True when either class is assignable from the other, i.e. they lie on one line of a hierarchy.
	 */
	public static boolean isAssignableRelation(Class<?> first, Class<?> second) {
		return first.isAssignableFrom(second) || second.isAssignableFrom(first);
	}

	/**
	 * True when both are the same method or one overrides the other: same name and parameter types
	 * in related classes.
	 */
	public static boolean isOverriddenRelation(Method first, Method second) {
		return first.getName().equals(second.getName())
				&& Arrays.equals(first.getParameterTypes(), second.getParameterTypes())
				&& isAssignableRelation(first.getDeclaringClass(), second.getDeclaringClass());
	}

	/**
	 * Creates an instance through the public no-argument constructor.
	 */
	public static <T> T getInstanceOf(Class<T> type) throws Exception {
		return type.getConstructor().newInstance();
	}

	/**
	 * Creates an instance through the public constructor with the given parameter types.
	 */
	public static <T> T getInstanceOf(Class<T> type, Class<?>[] parameterTypes, Object[] args) throws Exception {
		return type.getConstructor(parameterTypes).newInstance(args);
	}

	public static <A extends Annotation> A getAnnotation(AnnotatedElement element, Class<A> type) {
		return getAnnotation(element, type, null);
	}

	/**
	 * Returns the annotation of the given type on the element, or defaultValue when it has none.
	 */
	public static <A extends Annotation> A getAnnotation(AnnotatedElement element, Class<A> type, A defaultValue) {
		final A annotation = element.getAnnotation(type);
		return annotation == null ? defaultValue : annotation;
	}

	/**
	 * Returns the public static method of the given name that takes no arguments.
	 *
	 * @throws NoSuchMethodException when there is none, or the method is not static
	 */
	public static Method getStaticMethod(Class<?> type, String name) throws NoSuchMethodException {
		final Method method = type.getMethod(name);
		if (!Modifier.isStatic(method.getModifiers())) {
			throw new NoSuchMethodException("method " + name + " of " + type.getName() + " is not static");
		}
		return method;
	}

	/**
	 * Returns the public constructor with the given parameter types; null stands for none.
	 */
	public static Constructor<?> getConstructorsOf(Class<?> type, Class<?>[] parameterTypes)
			throws NoSuchMethodException, SecurityException {
		return type.getConstructor(parameterTypes);
	}

	/**
	 * Asks the JVM for a garbage collection.
	 */
	public static void callGc() {
		System.gc();
	}
}
