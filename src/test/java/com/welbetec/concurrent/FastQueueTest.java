/*
 * Checks FastQueue single-threaded for FIFO order across wrap-around, capacity limits, empty-queue
 * results, peeking, size, contains and argument checks. A concurrent test then has two producers
 * and two consumers share a capacity-8 queue, and every value must arrive exactly once.
 */
package com.welbetec.concurrent;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;

public class FastQueueTest {

	@Test
	public void pollsInFifoOrderAcrossWrapAround() {
		FastQueue<Integer> queue = new FastQueue<Integer>(4);
		// Three rounds of four fill and drain the capacity-4 queue, so later rounds check order
		// after the positions have wrapped.
		for (int i = 0; i < 12; i += 4) {
			for (int j = i; j < i + 4; j++) {
				assertTrue(queue.offer(j));
			}
			for (int j = i; j < i + 4; j++) {
				assertEquals(Integer.valueOf(j), queue.poll());
			}
		}
	}

	@Test(timeout = 5000)
	public void fullQueueRefusesMore() {
		FastQueue<String> queue = new FastQueue<String>(2);
		queue.add("a");
		queue.add("b");
		assertFalse(queue.offer("c"));
		// On a full queue offer returns false, while add throws instead.
		assertThrows(IllegalStateException.class, () -> queue.add("c"));
		assertEquals("a", queue.poll());
		// One poll frees a slot, so offer succeeds again.
		assertTrue(queue.offer("c"));
	}

	@Test
	public void emptyQueueSaysSo() {
		FastQueue<String> queue = new FastQueue<String>();
		assertNull(queue.poll());
		assertNull(queue.peek());
		assertThrows(NoSuchElementException.class, () -> queue.remove());
		assertThrows(NoSuchElementException.class, () -> queue.element());
	}

	@Test
	public void peekAndElementLeaveTheHead() {
		FastQueue<String> queue = new FastQueue<String>(4);
		queue.add("a");
		queue.add("b");
		assertEquals("a", queue.peek());
		assertEquals("a", queue.element());
		assertEquals("a", queue.remove());
		assertEquals("b", queue.peek());
	}

	@Test
	public void sizeAndIsEmptyFollowTheElements() {
		FastQueue<String> queue = new FastQueue<String>(4);
		assertTrue(queue.isEmpty());
		queue.add("a");
		queue.add("b");
		assertEquals(2, queue.size());
		assertFalse(queue.isEmpty());
		queue.poll();
		queue.poll();
		assertEquals(0, queue.size());
		assertTrue(queue.isEmpty());
	}

	@Test
	public void containsOnlyWhatIsQueued() {
		FastQueue<String> queue = new FastQueue<String>(2);
		queue.add("a");
		queue.add("b");
		queue.poll();
		queue.add("c");
		// After a poll and a later add, contains must report only live elements.
		assertFalse(queue.contains("a"));
		assertTrue(queue.contains("b"));
		assertTrue(queue.contains("c"));
	}

	@Test
	public void badSizesAndNullAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> new FastQueue<String>(0));
		// Capacity 6 is refused here, while 1, 2, 4 and 8 are accepted in other tests.
		assertThrows(IllegalArgumentException.class, () -> new FastQueue<String>(6));
		assertThrows(NullPointerException.class, () -> new FastQueue<String>(1).offer(null));
	}

	@Test
	public void manyThreadsDeliverEachElementOnce() throws InterruptedException {
		final int perProducer = 2000;
		final FastQueue<Integer> queue = new FastQueue<Integer>(8);
		// seen counts deliveries of each value from 0 to 3999, so a lost or doubled value shows as
		// a count other than 1.
		final AtomicIntegerArray seen = new AtomicIntegerArray(2 * perProducer);
		final AtomicInteger received = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int p = 0; p < 2; p++) {
			final int first = p * perProducer;
			threads[p] = new Thread(() -> {
				for (int i = first; i < first + perProducer; i++) {
					// offer fails while the queue holds eight, so a producer spins until a
					// consumer frees room.
					while (!queue.offer(i)) {
					}
				}
			});
		}
		for (int c = 2; c < 4; c++) {
			threads[c] = new Thread(() -> {
				// A consumer stops once both consumers have together received all 4000 values, and
				// a null poll only means the queue is empty for now.
				while (received.get() < 2 * perProducer) {
					Integer i = queue.poll();
					if (i != null) {
						seen.incrementAndGet(i);
						received.incrementAndGet();
					}
				}
			});
		}
		for (Thread thread : threads) {
			// Daemon threads and the bounded join stop a hang from blocking JVM exit, and isAlive
			// then reports it.
			thread.setDaemon(true);
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join(20000);
			assertFalse("hung", thread.isAlive());
		}
		for (int i = 0; i < seen.length(); i++) {
			assertEquals(1, seen.get(i));
		}
		assertTrue(queue.isEmpty());
	}
}
