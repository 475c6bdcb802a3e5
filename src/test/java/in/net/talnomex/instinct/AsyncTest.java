/*
 * Starts one Instinct over the fixture.async package for the whole class and publishes the numbers
 * 0 to 199 through each of seven asynchronous publisher methods. It then checks, per channel, that
 * every number arrived and that no delivery ran on the test thread. Each publisher must return its
 * argument unchanged. Arrival order is not checked, since values are compared as sets. The
 * exchange is shut down once after all tests.
 */
package in.net.talnomex.instinct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fixture.Recorder;
import fixture.async.AsyncPublishers;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AsyncTest {

	/**
	 * Number of values published per channel, and the count each channel's recording is awaited
	 * for before comparison.
	 */
	private static final int RUN = 200;
	private static Instinct instinct;

	@BeforeAll
	static void start() {
		instinct = new Instinct(new String[] { "fixture.async" });
	}

	@AfterAll
	static void stop() {
		instinct.shutdown();
	}

	@Test
	void everyThreadBehaviorDeliversAllPublicationsOnTheExchangesThreads() throws InterruptedException {
		final AsyncPublishers publishers = instinct.getBeanInstance(AsyncPublishers.class, true);
		// Keys are the Recorder names the subscribers write under, each paired with the publisher
		// method that feeds that channel.
		final Map<String, UnaryOperator<Integer>> channels = new LinkedHashMap<>();
		channels.put("spcPark", publishers::spcPark);
		channels.put("spcBusy", publishers::spcBusy);
		channels.put("spmc", publishers::spmc);
		channels.put("spmcOther", publishers::spmcOther);
		channels.put("mpsc", publishers::mpsc);
		channels.put("mpc", publishers::mpc);
		channels.put("mpcs", publishers::mpcs);
		final Set<Object> expected = new HashSet<>();
		for (int i = 0; i < RUN; i++) {
			expected.add(i);
			for (UnaryOperator<Integer> publisher : channels.values()) {
				assertEquals(i, publisher.apply(i));
			}
		}
		for (String channel : channels.keySet()) {
			// Set comparison ignores the order in which consumers recorded the values.
			assertEquals(expected, new HashSet<>(Recorder.await(channel, RUN)), channel);
			// Consumers record their thread under the channel name plus "_thread". The test thread
			// must be absent, so delivery did not run inline in the publisher call.
			assertFalse(Recorder.of(channel + "_thread").contains(Thread.currentThread()), channel);
		}
	}
}
