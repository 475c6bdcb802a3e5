package in.net.talnomex.instinct.annotation;

/**
 * Marks an element whose work is not finished yet; todo tells what is left.
 */
public @interface TODO {
	String todo();
}
