/*
 * Checks routing in the fixture.routing package: subscriber order on pub-sub channels, turn-taking
 * between p2p groups, filters, transformers and hybrid endpoints that pass events on. Each test
 * drives one publisher method and compares what subscribers wrote into the Recorder, which is
 * cleared before each test.
 */
package in.net.talnomex.instinct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fixture.Recorder;
import fixture.routing.Publishers;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RoutingTest {

	private static Publishers publishers;

	@BeforeAll
	static void start() {
		// Only the shared publisher bean is kept; the Instinct itself is not stored.
		publishers = new Instinct(new String[] { "fixture.routing" }).getBeanInstance(Publishers.class, true);
	}

	@BeforeEach
	void clear() {
		Recorder.clear();
	}

	@Test
	void pubSubSubscribersRunInAscendingOrderWithOrderZeroLast() {
		publishers.ordered("x");
		// The recording order shows the delivery order: ascending, with the order-zero subscriber
		// after the others.
		assertEquals(List.of("first", "second", "last"), Recorder.of("ordered"));
	}

	@Test
	void p2pGroupsTakePublicationsInTurn() {
		for (int i = 1; i <= 4; i++) {
			publishers.turn(i);
		}
		// Of four publications, 1 and 3 go to the group whose members record as left and right,
		// and both members receive each turn. 2 and 4 go to the other group.
		assertEquals(List.of(1, 3), Recorder.of("turns_left"));
		assertEquals(List.of(1, 3), Recorder.of("turns_right"));
		assertEquals(List.of(2, 4), Recorder.of("turns_other"));
	}

	@Test
	void filtersLetOnlyAcceptedEventsThrough() {
		for (int amount : new int[] { 5, 12, 20, 31 }) {
			publishers.pay(amount);
		}
		// From 5, 12, 20 and 31: "large" rejects only 5, "even" accepts 12 and 20, and "never"
		// rejects every amount.
		assertEquals(List.of(12, 20, 31), Recorder.of("large"));
		assertEquals(List.of(12, 20), Recorder.of("even"));
		assertEquals(List.of(), Recorder.of("never"));
	}

	@Test
	void transformerFeedsItsChannelAndThePlainResultTheOthers() {
		publishers.measured("four");
		// The transformer's channel receives the length 4 of "four", while the other channel
		// receives the string unchanged.
		assertEquals(List.of(4), Recorder.of("lengths"));
		assertEquals(List.of("four"), Recorder.of("texts"));
	}

	@Test
	void hybridEndpointsChainChannels() {
		publishers.startChain("go");
		publishers.startChain("long");
		// "relay" sees both starts and "chainEnd" gets each one with "!" appended. Only "long!"
		// goes on to "chainTail", with "?" appended.
		assertEquals(List.of("go", "long"), Recorder.of("relay"));
		assertEquals(List.of("go!", "long!"), Recorder.of("chainEnd"));
		assertEquals(List.of("long!?"), Recorder.of("chainTail"));
	}
}
