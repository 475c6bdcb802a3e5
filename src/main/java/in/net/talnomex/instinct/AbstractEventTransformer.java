package in.net.talnomex.instinct;

/**
 * Turns what a publisher returns into what the subscribers of one channel take. An implementation
 * needs a public no-argument constructor.
 *
 * @param <A> the publisher's return type
 * @param <B> the subscriber's parameter type
 */
public abstract class AbstractEventTransformer<A, B> {

	public abstract B transform(A published);
}
