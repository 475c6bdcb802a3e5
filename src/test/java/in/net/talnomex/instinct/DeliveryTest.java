/*
 * Checks synchronous delivery in the fixture.delivery package. A publication must reach only its
 * own channel's subscribers, and beans must come back shared or new depending on the boolean flag.
 * Subscriber responses and errors must reach their handlers. Every check reads what subscribers
 * wrote into the static Recorder, without waiting, right after the publishing call returns. The
 * Recorder is cleared before each test so recordings from one method never leak into another.
 */
package in.net.talnomex.instinct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fixture.Recorder;
import fixture.delivery.Announcer;
import fixture.delivery.Listeners;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeliveryTest {

	private static Instinct instinct;

	@BeforeAll
	static void start() {
		instinct = new Instinct(new String[] { "fixture.delivery" });
	}

	@BeforeEach
	void clear() {
		Recorder.clear();
	}

	@Test
	void publicationReachesTheSubscribersOfItsChannelsOnly() {
		final Announcer announcer = instinct.getBeanInstance(Announcer.class, true);
		// announce returns its argument, and both subscribers have recorded it by the time it
		// returns.
		assertEquals("hello", announcer.announce("hello"));
		assertEquals(List.of("hello"), Recorder.of("first"));
		assertEquals(List.of("hello"), Recorder.of("second"));
		// The news subscriber is not on announce's channel, so it sees nothing.
		assertTrue(Recorder.of("news").isEmpty());

		announcer.broadcast("storm");
		assertEquals(List.of("storm"), Recorder.of("news"));
		assertEquals(List.of("storm"), Recorder.of("alerts"));
		// "first" still holds only "hello", so broadcast's channels do not include it.
		assertEquals(List.of("hello"), Recorder.of("first"));
		assertTrue(Recorder.of("elsewhere").isEmpty());
	}

	@Test
	void beansAreSingletonOrFreshOnRequest() {
		// With true the shared instance comes back, so repeated lookups give the same object.
		assertSame(instinct.getBeanInstance(Announcer.class, true), instinct.getBeanInstance(Announcer.class, true));
		// With false a new instance is built, and it is still wired: its announce reaches the
		// "second" subscriber.
		final Announcer fresh = instinct.getBeanInstance(Announcer.class, false);
		assertNotSame(instinct.getBeanInstance(Announcer.class, true), fresh);
		fresh.announce("again");
		assertEquals(List.of("again"), Recorder.of("second"));
		assertSame(instinct.getBeanInstance(Listeners.News.class, true), instinct.getBeanInstance(Listeners.News.class, true));
		// String is not a bean of the scanned package, so the lookup fails with a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> instinct.getBeanInstance(String.class, true));
	}

	@Test
	void responsesAndErrorsReachTheSubscribersHandlers() {
		final Announcer announcer = instinct.getBeanInstance(Announcer.class, true);
		announcer.announce("ok");
		assertEquals(List.of("first saw ok"), Recorder.of("responses"));

		// announce returns normally although a subscriber fails on this event; the failure goes to
		// the error handler instead.
		announcer.announce("fail now");
		assertEquals(List.of("fail now"), Recorder.of("errors"));
		// "second" still records both events, so the failure elsewhere did not stop its delivery.
		assertEquals(List.of("ok", "fail now"), Recorder.of("second"));
	}
}
