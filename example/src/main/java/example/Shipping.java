package example;

import in.net.talnomex.instinct.annotation.Subscribe;

/**
 * Subscriber of the default channel, called second.
 */
public class Shipping {

	@Subscribe(communicationModel = Subscribe.ComMode.PUB_SUB, order = 2)
	public void ship(String order) {
		System.out.println("Shipping received: " + order);
	}
}
