package example;

import in.net.talnomex.instinct.annotation.Publish;

/**
 * Publisher: each order it takes is published on the default channel.
 */
public class OrderDesk {

	@Publish
	public String takeOrder(String item) {
		return "order for " + item;
	}
}
