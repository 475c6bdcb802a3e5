package in.net.talnomex.instinct.annotation;

/**
 * Marks an element whose behaviour may still change.
 */
public @interface Beta {
}
