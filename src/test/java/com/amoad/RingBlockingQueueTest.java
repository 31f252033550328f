/*
 * Checks RingBlockingQueue as a blocking queue that orders Prioritized elements by level and keeps
 * plain elements in insertion order. Among Prioritized elements the highest level leaves first,
 * and of two equal levels the one put earlier leaves first. put and take block against a capacity
 * of 256. Elements come from the item helper. Blocking is driven from helper threads, and
 * CountDownLatch waits with short timeouts show whether a call is still blocked.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class RingBlockingQueueTest {

    /**
     * Each call wraps a new Priority, so every element is a distinct instance, which the
     * assertSame checks depend on.
     */
    private static Priority.Prioritized item(int level) {
        return new Priority.Prioritized(new Priority(level));
    }

    @Test
    public void takesHighestLevelFirstAndLowestSlotOnTies() throws Exception {
        RingBlockingQueue<Priority.Prioritized> queue = new RingBlockingQueue<>();
        // mid and midLater share level 5, so the expected take order 9, 5, 5, 1 also shows which
        // of the two equal levels wins the tie.
        Priority.Prioritized low = item(1), high = item(9), mid = item(5), midLater = item(5);
        queue.put(low);
        queue.put(mid);
        queue.put(high);
        queue.put(midLater);
        assertSame(high, queue.take());
        assertSame(mid, queue.take());
        assertSame(midLater, queue.take());
        assertSame(low, queue.take());
        assertEquals(0, queue.size());

        // peek shows what take returns; after a take from the middle the queue clears whole
        queue.put(low);
        queue.put(high);
        queue.put(mid);
        assertSame(high, queue.peek());
        assertSame(high, queue.take());
        queue.clear();
        assertNull(queue.poll());
    }

    @Test
    public void takeBlocksUntilPutAndPutBlocksWhenFull() throws Exception {
        final RingBlockingQueue<Priority.Prioritized> queue = new RingBlockingQueue<>();
        final AtomicReference<Object> taken = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        new Thread(() -> {
            try {
                taken.set(queue.take());
            } catch (InterruptedException ignored) {
            }
            done.countDown();
        }).start();
        // No countdown within 100 ms means take is still waiting on the empty queue, before any
        // element exists.
        assertFalse(done.await(100, TimeUnit.MILLISECONDS));
        Priority.Prioritized element = item(3);
        queue.put(element);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(element, taken.get());

        // The earlier take left the queue empty, so exactly 256 puts fill it, and
        // remainingCapacity 0 shows the capacity is 256.
        for (int i = 0; i < 256; i++) {
            queue.put(item(i));
        }
        assertEquals(0, queue.remainingCapacity());
        // On a full queue both offer forms return false instead of blocking, the timed one after
        // its 50 ms.
        assertFalse(queue.offer(item(1)));
        assertFalse(queue.offer(item(1), 50, TimeUnit.MILLISECONDS));
        final CountDownLatch putDone = new CountDownLatch(1);
        new Thread(() -> {
            try {
                queue.put(item(1000));
            } catch (InterruptedException ignored) {
            }
            putDone.countDown();
        }).start();
        assertFalse(putDone.await(100, TimeUnit.MILLISECONDS));
        // The full queue holds levels 0 to 255, so take returns 255. That frees one slot and
        // releases the blocked put of level 1000, which is then the highest level and comes out
        // next.
        assertEquals(255, queue.take().priority.getLevel());
        assertTrue(putDone.await(5, TimeUnit.SECONDS));
        assertEquals(1000, queue.take().priority.getLevel());
    }

    @Test
    public void waitingElementSurvivesWrapAroundAndPlainElementsComeOldestFirst() throws Exception {
        RingBlockingQueue<Priority.Prioritized> queue = new RingBlockingQueue<>();
        Priority.Prioritized first = item(1);
        queue.put(first);
        // 300 put and take cycles pass more slots than the 256 capacity, so the ring's positions
        // wrap around while first stays queued. After every cycle first must still be what peek
        // and toArray show.
        for (int i = 0; i < 300; i++) {
            Priority.Prioritized urgent = item(10);
            queue.put(urgent);
            assertSame(urgent, queue.take());
            assertSame(first, queue.peek());
        }
        assertEquals(1, queue.size());
        assertSame(first, queue.toArray()[0]);
        assertSame(first, queue.take());

        // Strings carry no priority, so order is first in, first out; putting c between takes
        // checks that order holds across a take.
        RingBlockingQueue<String> plain = new RingBlockingQueue<>();
        plain.put("a");
        plain.put("b");
        assertEquals("a", plain.take());
        plain.put("c");
        assertEquals("b", plain.take());
        assertEquals("c", plain.take());
    }
}
