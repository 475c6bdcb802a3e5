/*
 * Pairs one subscriber endpoint holder with the id, configured order and communication mode the
 * channel builder assigns to it. The id and order together form the suffix of every generated
 * member name for that subscriber.
 */
package in.net.talnomex.instinct.channel;

import in.net.talnomex.instinct.annotation.Subscribe;
import in.net.talnomex.instinct.common.SubscribeEndpointHolder;

/**
 * endpoint holder wrapper.
 * 
 *
 */
class EndpointHolderWrapper {

	private SubscribeEndpointHolder endpointHolder;
	/**
	 * Position in the merged subscriber list when the wrapper was made, so ids within one channel
	 * run 0, 1, 2, … and never repeat.
	 */
	private int id;
	private int order;
	private Subscribe.ComMode mode;

	public EndpointHolderWrapper(
			final SubscribeEndpointHolder endpointHolder, int id, int order,
			Subscribe.ComMode mode) {
		this.endpointHolder = endpointHolder;
		this.id = id;
		this.order = order;
		this.mode = mode;
	}

	SubscribeEndpointHolder getEndpointHolder() {
		return endpointHolder;
	}

	int getId() {
		return id;
	}

	int getOrder() {
		return order;
	}

	Subscribe.ComMode getMode() {
		return mode;
	}

}
