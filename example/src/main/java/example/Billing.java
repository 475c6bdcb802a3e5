package example;

import in.net.talnomex.instinct.annotation.Subscribe;

/**
 * Subscriber of the default channel, called first.
 */
public class Billing {

	@Subscribe(communicationModel = Subscribe.ComMode.PUB_SUB, order = 1)
	public void bill(String order) {
		System.out.println("Billing received: " + order);
	}
}
