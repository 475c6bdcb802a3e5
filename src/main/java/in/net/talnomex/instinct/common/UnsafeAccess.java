package in.net.talnomex.instinct.common;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Holds the JVM's Unsafe instance that the lock-free task pools use.
 */
public final class UnsafeAccess {

	public static final Unsafe UNSAFE;

	static {
		try {
			final Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private UnsafeAccess() {
	}

	/**
	 * Atomically stores value at offset of object and returns what was there.
	 */
	public static Object getAndSetObject(Object object, long offset, Object value) {
		return UNSAFE.getAndSetObject(object, offset, value);
	}
}
