package in.net.talnomex.instinct;

/**
 * A part of the exchange that the runtime keeps from its creation to shutdown, such as a
 * dispatcher.
 */
public abstract class RuntimeComponent {

	/**
	 * Starts the component. The runtime calls it once, when it creates the component.
	 */
	public void init() {
	}

	/**
	 * Releases what the component holds. The runtime calls it at shutdown.
	 */
	public abstract void destroy();
}
