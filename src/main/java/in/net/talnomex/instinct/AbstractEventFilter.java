package in.net.talnomex.instinct;

/**
 * Decides which events reach a subscriber: only those for which filterEvent returns true.
 *
 * @param <E> the subscriber's parameter type
 */
public abstract class AbstractEventFilter<E> {

	public abstract boolean filterEvent(E event);

	/**
	 * The default of Subscribe.eventFilter: it lets every event pass.
	 */
	public static final class DUMMY_EVENT_FILTER extends AbstractEventFilter<Object> {

		@Override
		public boolean filterEvent(Object event) {
			return true;
		}
	}
}
