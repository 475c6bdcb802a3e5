/*
 * Starts an exchange over fixture.async and sees one value delivered on four channels before
 * shutting it down. It then publishes again and checks that nothing more is recorded and that each
 * consumer thread ends within ten seconds. A second Instinct over fixture.restart then shows that
 * a new exchange can start delivering after the shutdown.
 */
package in.net.talnomex.instinct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fixture.Recorder;
import fixture.async.AsyncPublishers;
import fixture.restart.Again;

import java.util.List;

import org.junit.jupiter.api.Test;

class ShutdownTest {

	@Test
	void afterShutdownNothingIsDeliveredTheConsumerThreadsEndAndANewExchangeStartsThemAgain() throws InterruptedException {
		final Instinct instinct = new Instinct(new String[] { "fixture.async" });
		final AsyncPublishers publishers = instinct.getBeanInstance(AsyncPublishers.class, true);
		publishers.spcPark(1);
		publishers.spcBusy(1);
		publishers.mpsc(1);
		publishers.spmc(1);
		final List<String> channels = List.of("spcPark", "spcBusy", "mpsc", "spmc");
		for (String channel : channels) {
			// Waiting for the first delivery ensures each consumer has recorded its thread before
			// shutdown.
			Recorder.await(channel, 1);
		}

		instinct.shutdown();
		// Publishing after shutdown still returns the argument and does not throw.
		assertEquals(2, publishers.spcPark(2));
		publishers.spcBusy(2);
		publishers.mpsc(2);
		publishers.spmc(2);
		for (String channel : channels) {
			final Thread consumer = (Thread) Recorder.of(channel + "_thread").get(0);
			// The timed join bounds the wait, so a thread still alive after ten seconds fails the
			// test instead of hanging it.
			consumer.join(10_000);
			assertFalse(consumer.isAlive(), channel);
			// Only the value sent before shutdown was recorded.
			assertEquals(List.of(1), Recorder.of(channel), channel);
		}

		final Instinct next = new Instinct(new String[] { "fixture.restart" });
		next.getBeanInstance(Again.class, true).again(3);
		assertEquals(List.of(3), Recorder.await("again", 1));
		next.shutdown();
	}
}
