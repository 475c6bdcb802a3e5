package example;

import in.net.talnomex.instinct.Instinct;

/**
 * Builds an exchange for this package and publishes two orders; both subscribers print each.
 */
public class ExampleMain {

	public static void main(String[] args) {
		final Instinct instinct = new Instinct(new String[] { "example" });
		final OrderDesk desk = instinct.getBeanInstance(OrderDesk.class, true);
		desk.takeOrder("a book");
		desk.takeOrder("a pen");
		instinct.shutdown();
	}
}
