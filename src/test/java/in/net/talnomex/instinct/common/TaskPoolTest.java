/*
 * Exercises the task pools directly, outside any exchange. An empty ring poll yields null, and a
 * parked poller wakes when a task arrives later. A four-slot pool keeps accepting tasks over more
 * laps than it has slots. The test also checks that the p2p index counts up to its limit and wraps
 * to one.
 */
package in.net.talnomex.instinct.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import in.net.talnomex.instinct.common.InstinctThreadBehavior.InstinctWaitBehavior;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskPoolTest {

	@Test
	void anEmptyPollLeavesTheSlotToTheNextTask() throws Exception {
		final AsyncWorkerPool<Object> ring = new AsyncWorkerPool<>(null, 4, InstinctWaitBehavior.BUSY_WAIT);
		// Polling the empty ring returns null, and the push after it is still what the next poll
		// reads.
		assertNull(ring.poll());
		ring.push("first");
		assertEquals("first", ring.poll());

		final SingleSafeAsyncTaskPool<Object> queue = new SingleSafeAsyncTaskPool<>(null, true, 4, InstinctWaitBehavior.PARK_WAIT);
		// poll runs on a common-pool thread and waits for a task. The 100 ms sleep lets it reach
		// that wait before toSet supplies one.
		final CompletableFuture<AsyncTaskHolder<Object>> waiting = CompletableFuture.supplyAsync(queue::poll);
		Thread.sleep(100);
		queue.toSet(null, "late");
		// The ten-second timeout keeps a missed wake-up from hanging the test.
		assertEquals("late", waiting.get(10, TimeUnit.SECONDS).getToPost());

		final MultiAsyncTaskPool<Object> pool = new MultiAsyncTaskPool<>(null, false, 4, InstinctWaitBehavior.BUSY_WAIT);
		// Ten laps on four slots wrap the pool more than twice. Each toSet must report true, and
		// poll2 must return that lap's value.
		for (int lap = 0; lap < 10; lap++) {
			assertEquals(true, pool.toSet(null, lap));
			assertEquals(lap, pool.poll2().getToPost());
		}
	}

	@Test
	void theP2PIndexCyclesFromOneToItsLimit() {
		final MultiAccessIndexHandler index = new MultiAccessIndexHandler(3);
		// A new index with limit 3 yields 2, then 3, then wraps to 1.
		assertEquals(List.of(2L, 3L, 1L), List.of(index.incrementAndGet(), index.incrementAndGet(), index.incrementAndGet()));
	}
}
