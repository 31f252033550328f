/*
 * A bounded blocking queue over a fixed 256-slot ring buffer, guarded by one ReentrantLock with
 * notEmpty and notFull conditions. Producers append at tail in FIFO order, but take, poll and peek
 * use takeIndex to pick the Priority.Prioritized element with the highest level anywhere in the
 * array, falling back to the oldest. Removing from the middle slides later elements one slot
 * toward head. Iterators walk head to tail and are tracked weakly in Itrs, so removeAt, clear,
 * drainTo and head wrap-arounds can shift or detach them. Null elements are rejected on every
 * insert path.
 */
package com.amoad;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A bounded blocking queue backed by an array.
 * Taking an element picks the prioritized element with the highest priority.
 */
final class RingBlockingQueue<E> extends AbstractQueue<E>
        implements Serializable, BlockingQueue<E> {
    /**
     * Registry of live iterators. It is created by the first Itr made on a non-empty queue and
     * reset to null when its list empties or when the queue is emptied by clear, drainTo or
     * removal at head.
     */
    transient Itrs itrs = null;
    /**
     * Capacity is fixed at 256: offer returns false and put waits once count reaches items.length.
     * Every removal path nulls the vacated slot, which lets takeIndex scan the whole array without
     * seeing stale elements.
     */
    final Object[] items = new Object[256];
    /**
     * Non-fair lock guarding every field here and in Itr and Itrs; the iterator methods take this
     * same lock.
     */
    final ReentrantLock lock = new ReentrantLock(false);
    /**
     * Signalled once per enqueue to wake one waiting taker.
     */
    private final Condition notEmpty = lock.newCondition();
    /**
     * Signalled by removeAt for its one freed slot, and by clear and commitTaken once per freed
     * slot while producers are waiting.
     */
    private final Condition notFull = lock.newCondition();
    /**
     * Index of the oldest element, the slot that peek reads.
     */
    int head;
    /**
     * Next slot to write. tail equals head both when the queue is empty and when all 256 slots are
     * full, so count (0 to 256) is what tells the two apart.
     */
    int tail;
    int count;

    public RingBlockingQueue() {
    }

    /**
     * Caller holds the lock and count > 0. Takes the element at takeIndex().
     */
    private E dequeue() {
        // This can be any slot between head and tail, not just head, when a Prioritized element is
        // present.
        final int taken = takeIndex();
        @SuppressWarnings("unchecked") final E item = (E) items[taken];
        // removeAt closes the gap, adjusts iterators and wakes one waiting producer.
        removeAt(taken);
        return item;
    }

    /**
     * Caller holds the lock. Scans all 256 slots, not only the occupied range, for the Prioritized
     * element with the highest level; with none, the oldest at head.
     */
    private int takeIndex() {
        // Fallback when no slot holds a Prioritized element; on an empty queue this slot is null.
        int taken = head;
        int highestLevel = Integer.MIN_VALUE;

        for (int i = 0, l = items.length; i < l; ++i) {
            final Object item = items[i];

            if (item instanceof Priority.Prioritized) {
                final int level = ((Priority.Prioritized) item).priority.getLevel();
                // The comparison is strictly greater, so among equal levels the lowest array index
                // wins. With head at 250, equal-level elements at slots 251 and 3 yield slot 3
                // even though slot 251 is older.
                if (highestLevel < level) {
                    highestLevel = level;
                    taken = i;
                }
            }
        }
        return taken;
    }

    /**
     * Null is the empty-slot marker and the empty result of poll and peek, so nulls are refused at
     * insert.
     */
    private static void requireNonNull(Object o) {
        if (o == null) throw new NullPointerException();
    }

    /**
     * Caller holds the lock and has checked that count < items.length; tail wraps from 255 to 0.
     */
    private void enqueue(E e) {
        items[tail] = e;
        tail = incrementIndex(tail);
        ++count;
        notEmpty.signal();
    }

    /**
     * Example: 0 becomes 255, and 7 becomes 6.
     */
    private int decrementIndex(int i) {
        return ((i == 0) ? items.length : i) - 1;
    }

    /**
     * Example: 255 wraps to 0, and 7 becomes 8.
     */
    final int incrementIndex(int i) {
        return (++i == items.length) ? 0 : i;
    }

    @Override
    public final boolean add(E e) {
        // AbstractQueue.add delegates to offer and throws IllegalStateException when the queue is
        // full.
        return super.add(e);
    }

    /**
     * Caller holds the lock, and i is an occupied slot. Removing at head just advances head.
     * Removing at any other slot slides the later elements one slot toward head and moves tail
     * back one, then remaps every registered iterator's indexes to the shifted layout.
     */
    final void removeAt(int i) {
        final Object[] items = this.items;
        // if removing front item, just advance
        if (i == head) {
            items[head] = null;
            head = incrementIndex(head);
            --count;
            // Head may have just wrapped to 0, or the queue may be empty; sweepIfNeeded then
            // counts a lap or detaches every iterator.
            if (itrs != null) itrs.sweepIfNeeded();
        } else {
            // slide over all others up through tail
            int j = i;
            // Example: with head 10, tail 15 and i 12, slot 12 takes slot 13's element, slot 13
            // takes slot 14's, slot 14 is nulled, and tail becomes 14.
            for (int k = incrementIndex(j); k != tail; j = k, k = incrementIndex(j))
                items[j] = items[k];
            items[j] = null;
            tail = j;
            --count;
            if (itrs != null) {
                // check for attached iterators
                final Itrs itrs = this.itrs;
                Itrs.IterRef prev = null;
                // Unlinks collected or detached iterators and remaps the rest; prev trails node so
                // a removed node can be spliced out.
                for (Itrs.IterRef node = itrs.head; node != null; ) {
                    Itr it;
                    boolean removedNode = false;

                    Itrs.IterRef iterRef = node;
                    node = iterRef.next;
                    if ((it = iterRef.get()) == null) {
                        removedNode = true;
                    } else if (it.isDetached()) {
                        removedNode = true;
                    } else {
                        int cycles = itrs.cycles;
                        int itrHead = head,
                                prevCycles = it.prevCycles,
                                prevHead = it.prevHead;
                        int len = items.length;
                        // removedDistance is how far i lies past the iterator's prevHead, counting
                        // laps. With prevHead 250, head 250, no new cycles and i 3, i is behind
                        // head, so one lap is added and the distance is 3 - 250 + 256 = 9.
                        int cycleDiff = (cycles - prevCycles) +
                                (itrHead <= i ? 0 : 1);
                        int removedDistance = i - prevHead + cycleDiff * len;
                        {
                            // A cursor at the removed position now sees the following element
                            // shifted into it, so it stays put unless that slot has become tail,
                            // meaning nothing follows. A cursor further on moves back one slot.
                            int pidx = it.cursor;
                            if (pidx >= 0) {
                                int x = Itr.circularDiff(pidx, prevHead, len);
                                if (x == removedDistance) {
                                    if (pidx == tail) it.cursor = pidx = -1;
                                } else if (x > removedDistance)
                                    it.cursor = pidx = decrementIndex(pidx);
                            }
                        }
                        {
                            int pidx = it.lastRet;
                            if (pidx >= 0) {
                                int x = Itr.circularDiff(pidx, prevHead, len);
                                // -2 marks the last-returned element as removed elsewhere, so a
                                // later Itr.remove does nothing instead of throwing.
                                if (x == removedDistance) pidx = it.lastRet = -2;
                                else if (x > removedDistance) pidx = it.lastRet = decrementIndex(pidx);
                            }
                        }
                        {
                            // The pending nextItem is still held by the iterator, so next() still
                            // returns it; -2 only records that its slot is gone.
                            int pidx = it.nextItemIndex;
                            if (pidx >= 0) {
                                int x = Itr.circularDiff(pidx, prevHead, len);
                                if (x == removedDistance) {
                                    it.nextItemIndex = -2;
                                } else if (x > removedDistance) {
                                    it.nextItemIndex = decrementIndex(pidx);
                                }
                            } else if (it.cursor < 0 && pidx < 0 && it.lastRet < 0) {
                                it.prevHead = -3;  // nothing left to track: detach
                                removedNode = true;
                            }
                        }
                    }
                    if (removedNode) {
                        iterRef.clear();
                        iterRef.next = null;
                        if (prev == null) {
                            itrs.head = node;
                        } else {
                            prev.next = node;
                        }
                    } else {
                        prev = iterRef;
                    }
                }
                // The registry is dropped once its last node is unlinked.
                if (itrs.head == null) this.itrs = null;
            }
        }
        // One slot was freed, so one waiting producer is woken.
        notFull.signal();
    }

    @Override
    public final void clear() {
        final Object[] items = this.items;
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int k = this.count;
            if (k > 0) {
                // A do-while is used because a full queue has head == tail; in that case the loop
                // visits all 256 slots.
                int i = head, end = this.tail;
                do {
                    items[i] = null;
                    i = incrementIndex(i);
                } while (i != end);
                // Setting head to tail keeps the ring's position while marking it empty.
                this.head = end;
                this.count = 0;
                // Every iterator is detached, though a detached iterator still returns the
                // nextItem it already holds.
                if (itrs != null) itrs.shutdown();
                // Wakes at most one producer per freed slot, stopping early once no producer is
                // waiting.
                for (; k > 0 && lock.hasWaiters(notFull); --k) notFull.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean contains(Object o) {
        Object[] items = this.items;
        // Null never matches because nulls cannot be stored. The scan runs from head to tail using
        // equals and covers all slots when the queue is full.
        if (o != null) {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                if (count > 0) {
                    int i = head, end = this.tail;
                    do {
                        if (o.equals(items[i])) return true;
                        i = incrementIndex(i);
                    } while (i != end);
                }
            } finally {
                lock.unlock();
            }
        }
        return false;
    }

    @Override
    public final int drainTo(Collection<? super E> c) {
        // Drains everything in head-to-tail order.
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public final int drainTo(Collection<? super E> c, int maxElements) {
        requireNonNull(c);
        // Draining into itself is refused, and a null collection throws NullPointerException.
        if (c == this) throw new IllegalArgumentException();

        int taken = 0;

        if (maxElements <= 0) return taken;
        final Object[] items = this.items;
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // drainTo takes the oldest elements first from head and ignores priorities, unlike
            // take and poll.
            taken = Math.min(maxElements, count);
            int i = head;
            for (int n = 0; n < taken; ++n) {
                try {
                    //noinspection unchecked
                    c.add((E) items[i]);
                    items[i] = null;
                    i = incrementIndex(i);
                } catch (Throwable ex) {
                    // If c.add throws, the n elements already handed over are still committed as
                    // removed before the exception is rethrown; the element that failed stays at
                    // slot i.
                    if (n > 0) commitTaken(i, n, lock);
                    throw ex;
                }
            }
            // Publishes the new head and count, and wakes producers, once after all copying is
            // done.
            if (taken > 0) commitTaken(i, taken, lock);
        } finally {
            lock.unlock();
        }
        return taken;
    }

    @Override
    public final Iterator<E> iterator() {
        // Walks from head to tail in insertion order, not in priority order.
        return new Itr();
    }

    @Override
    public final boolean offer(E e) {
        requireNonNull(e);
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // When full, fails at once rather than waiting.
            if (count == items.length) return false;
            else {
                enqueue(e);
                return true;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        requireNonNull(e);
        // awaitNanos returns the time still left, so after a spurious wakeup the loop waits again
        // for the remainder. When no time remains and there is still no space, false is returned.
        // An interrupt while waiting for the lock or the condition throws InterruptedException.
        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (count == items.length) {
                if (nanos <= 0) return false;
                nanos = notFull.awaitNanos(nanos);
            }
            enqueue(e);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final E peek() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // The element that take() would return; null when the queue is empty.
            return itemAt(takeIndex());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final E poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // An empty queue gives null; otherwise this is the same priority-based pick as take.
            return (count == 0) ? null : dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final E poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Same remaining-time loop as the timed offer, returning null on timeout.
        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (count == 0) {
                if (nanos <= 0) return null;
                nanos = notEmpty.awaitNanos(nanos);
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void put(E e) throws InterruptedException {
        requireNonNull(e);
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (count == items.length) notFull.await();
            // Reached only after the wait loop sees a free slot, so enqueue's precondition holds.
            enqueue(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final int remainingCapacity() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // items.length is always 256, so this is 256 minus count.
            return items.length - count;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean remove(Object o) {
        boolean removed = false;
        if (o != null) {
            final Object[] items = this.items;
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                if (count > 0) {
                    // Removes only the first match, searching from head; removeAt then handles the
                    // shifting, the iterators and waking a producer.
                    final int putIndex = this.tail;
                    int i = head;
                    do {
                        if (o.equals(items[i])) {
                            removeAt(i);
                            removed = true;
                            break;
                        }
                        i = incrementIndex(i);
                    } while (i != putIndex);
                }
            } finally {
                lock.unlock();
            }
        }
        return removed;
    }

    @Override
    public final int size() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return count;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final E take() throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (count == 0) notEmpty.await();
            // Reached only after waiting, with no timeout, until an element exists; both the lock
            // acquisition and the await are interruptible.
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final Object[] toArray() {
        final Object[] es;
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int count = this.count;
            es = new Object[count];
            // Copies in FIFO order in at most two legs. With head 250 and count 10, firstLeg is 6,
            // so slots 250 to 255 are copied first, then slots 0 to 3.
            int firstLeg = items.length - head;
            if (count <= firstLeg) {
                System.arraycopy(items, head, es, 0, count);
            } else {
                System.arraycopy(items, head, es, 0, firstLeg);
                System.arraycopy(items, 0, es, firstLeg, count - firstLeg);
            }
        } finally {
            lock.unlock();
        }
        return es;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T[] toArray(T[] a) {
        final Object[] items = this.items;
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int count = this.count;
            // An array that is too small is replaced by a new one with the same component type and
            // length count.
            T[] es = a.length < count ? (T[]) Array.newInstance
                                                      (a.getClass().getComponentType(), count) : a;
            int firstLeg = items.length - head;
            if (count <= firstLeg) {
                System.arraycopy(items, head, es, 0, count);
            } else {
                System.arraycopy(items, head, es, 0, firstLeg);
                System.arraycopy(items, 0, es, firstLeg, count - firstLeg);
            }
            // Following the Collection.toArray contract, the slot right after the last element is
            // nulled when the array is larger.
            if (es.length > count) es[count] = null;
            return es;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final String toString() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int k = count;
            if (k == 0) return "[]";
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int i = head; ; ) {
                Object e = items[i];
                // A queue that contains itself prints a placeholder rather than recursing into its
                // own toString.
                sb.append(e == this ? "(this Collection)" : e);
                if (--k == 0) return sb.append(']').toString();
                sb.append(',').append(' ');
                i = incrementIndex(i);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null for an empty slot.
     */
    private E itemAt(int i) {
        //noinspection unchecked
        return (E) this.items[i];
    }

    /**
     * Caller holds the lock after drainTo removed n elements from head, and i is the new head. n >
     * i means the drain wrapped past slot 0; for example, head 250 and n 10 give i 4. In that case
     * a lap is counted through expungeStaleIterators. If the queue is now empty, all iterators are
     * detached instead.
     */
    private void commitTaken(int i, int n, ReentrantLock lock) {
        count -= n;
        head = i;
        if (itrs != null) {
            if (count == 0) itrs.shutdown();
            else if (n > i) itrs.expungeStaleIterators();
        }
        // Wakes at most n producers, stopping once none are waiting.
        for (; n > 0 && lock.hasWaiters(notFull); --n) notFull.signal();
    }

    /**
     * Iterator for RingBlockingQueue.
     */
    final class Itr implements Iterator<E> {
        /**
         * -1 means there is nothing to remove, so remove() throws. -2 means the element was
         * already removed another way, so remove() quietly does nothing. A non-negative value is
         * the slot that remove() deletes.
         */
        int lastRet = -1;
        /** Index of the element after nextItem; -1 when there is none. */
        int cursor;
        /** Index of nextItem; -1 when there is none, -2 when it was removed by other means. */
        int nextItemIndex;
        /**
         * Queue head when this iterator last synced; a negative value, set to -3, marks it
         * detached.
         */
        int prevHead;
        /**
         * Held strongly so that hasNext and next can still report it even if the queue loses it in
         * the meantime.
         */
        private E nextItem;
        /**
         * Kept when hasNext detaches with a valid lastRet, so remove() can check by identity that
         * the slot still holds it.
         */
        private E lastItem;
        /**
         * Itrs.cycles at the last sync, used with prevHead to count dequeues since then.
         */
        int prevCycles;

        /**
         * On an empty queue the iterator starts detached and is never registered. Otherwise it
         * registers itself and runs a short 4-probe sweep to unlink stale iterators.
         */
        Itr() {
            final ReentrantLock lock = RingBlockingQueue.this.lock;
            lock.lock();
            try {
                if (count == 0) {
                    cursor = nextItemIndex = -1;
                    prevHead = -3;
                } else {
                    int i = head;
                    nextItem = itemAt(prevHead = nextItemIndex = i);
                    cursor = nextIndexOf(i);
                    if (itrs == null) itrs = new Itrs(this);
                    else {
                        itrs.register(this);
                        itrs.sweep(false);
                    }
                    prevCycles = itrs.cycles;
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns -1 when the next slot is tail, meaning i holds the last element.
         */
        private int nextIndexOf(int i) {
            int x = incrementIndex(i);
            return x != tail ? x : -1;
        }

        /**
         * Forward ring distance: later 3, earlier 250 and length 256 give 9.
         */
        static int circularDiff(int later, int earlier, int cycleLen) {
            int diff = later - earlier;
            return (diff < 0) ? diff + cycleLen : diff;
        }

        /**
         * A non-negative index is stale when more elements were dequeued than its distance from
         * earlierHead. For example, earlierHead 250, idx 252 and 5 dequeues give a distance of 2,
         * which is less than 5, so the index is stale.
         */
        private static boolean isStaleAt(int idx, int earlierHead, long count, int cycleLen) {
            if (idx < 0) return false;
            int diff = idx - earlierHead;
            return count > ((diff < 0) ? diff + cycleLen : diff);
        }

        /**
         * Brings the indexes up to date with the head removals made since the last sync.
         */
        private void incorporateDequeues() {
            int cycles = itrs.cycles;
            int itrHead = head;

            if (cycles != prevCycles || itrHead != prevHead) {
                int len = items.length;
                // Total dequeues across laps: one new cycle, prevHead 250 and head 4 give 256 + (4
                // - 250) = 10.
                long dequeues = (cycles - prevCycles) * len + (itrHead - prevHead);

                if (isStaleAt(lastRet, prevHead, dequeues, len)) lastRet = -2;
                if (isStaleAt(nextItemIndex, prevHead, dequeues, len)) nextItemIndex = -2;
                // A cursor overtaken by dequeues resumes at the current head.
                if (isStaleAt(cursor, prevHead, dequeues, len)) cursor = itrHead;

                // With no valid index left the iterator detaches; otherwise it records the new
                // sync point.
                if (cursor < 0 && nextItemIndex < 0 && lastRet < 0) invalidate();
                else {
                    prevCycles = cycles;
                    prevHead = itrHead;
                }
            }
        }

        /**
         * Detaches only once, then sweeps harder (16 probes) to unlink this node and other stale
         * ones.
         */
        private void invalidate() {
            if (prevHead >= 0) {
                prevHead = -3;
                itrs.sweep(true);
            }
        }

        final boolean isDetached() { return prevHead < 0; }

        /**
         * Called when the queue is cleared, emptied or laps the iterator. nextItem is left alone,
         * so one pending element may still be returned.
         */
        final void detach() {
            cursor = -1;
            if (nextItemIndex >= 0) nextItemIndex = -2;
            if (lastRet >= 0) {
                lastRet = -2;
                lastItem = null;
            }
            prevHead = -3;
        }

        @Override
        public final boolean hasNext() {
            // A held nextItem answers without taking the lock.
            if (nextItem != null) return true;
            final ReentrantLock lock = RingBlockingQueue.this.lock;
            lock.lock();
            try {
                // With no next element the iteration is over. A live iterator syncs, and if
                // lastRet is still valid it saves that element in lastItem and detaches. The queue
                // then stops updating it, while remove() still works.
                if (!isDetached()) {
                    incorporateDequeues();
                    if (lastRet >= 0) {
                        lastItem = itemAt(lastRet);
                        invalidate();
                    }
                }
            } finally {
                lock.unlock();
            }
            return false;
        }

        @Override
        public final E next() {
            final E item;

            // Checked before locking; an exhausted iterator throws NoSuchElementException.
            if ((item = nextItem) == null) throw new NoSuchElementException();

            final ReentrantLock lock = RingBlockingQueue.this.lock;
            lock.lock();
            try {
                if (!isDetached()) incorporateDequeues();
                // The returned item sits at nextItemIndex, which becomes the remove() target.
                lastRet = nextItemIndex;
                // The cursor slot becomes the next element, and cursor moves one past it, or to -1
                // at tail.
                if ((nextItemIndex = cursor) >= 0) {
                    nextItem = itemAt(cursor);
                    cursor = nextIndexOf(nextItemIndex);
                } else {
                    nextItemIndex = -1;
                    nextItem = null;
                }
            } finally {
                lock.unlock();
            }
            return item;
        }

        @Override
        public final void remove() {
            final ReentrantLock lock = RingBlockingQueue.this.lock;
            lock.lock();
            try {
                if (!isDetached()) incorporateDequeues();
                // lastRet is consumed here, so a second remove() without next() throws
                // IllegalStateException.
                int i = lastRet;
                lastRet = -1;
                if (i >= 0) {
                    // A detached iterator cannot trust its indexes, so the slot is removed only if
                    // it still holds the same object as lastItem.
                    if (!isDetached()) RingBlockingQueue.this.removeAt(i);
                    else {
                        E lastItem = this.lastItem;
                        this.lastItem = null;
                        if (itemAt(i) == lastItem) RingBlockingQueue.this.removeAt(i);
                    }
                } else if (i == -1) throw new IllegalStateException();
                // With nothing left to return, the iterator detaches.
                if (nextItemIndex < 0 && cursor < 0) invalidate();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Shared data between iterators and their queue, allowing queue  modifications to update iterators when  elements are removed.
     */
    final class Itrs {
        /**
         * Counts wraps of the queue head to slot 0 seen while iterators exist; together with
         * prevHead it turns slot positions into lap-aware distances.
         */
        int cycles = 0;
        /**
         * Singly linked list of weak references, newest first.
         */
        IterRef head;
        /**
         * Node after which the next incremental sweep resumes; null restarts at head.
         */
        private IterRef sweepCursor = null;

        Itrs(Itr initial) {
            register(initial);
        }

        /**
         * Records one more lap, then unlinks collected or detached iterators. It also detaches any
         * iterator that has fallen more than one lap behind, such as prevCycles 3 with cycles 5,
         * because its indexes can no longer be mapped.
         */
        final void expungeStaleIterators() {
            ++cycles;
            IterRef prev = null;
            Itr it;
            boolean removedNode;
            for (IterRef node = head; node != null; ) {
                removedNode = false;
                IterRef iterRef = node;
                node = iterRef.next;
                if ((it = iterRef.get()) == null) {
                    removedNode = true;
                } else if (it.isDetached()) {
                    removedNode = true;
                } else if (cycles - it.prevCycles > 1) {
                    it.detach();
                    removedNode = true;
                }
                if (removedNode) {
                    iterRef.clear();
                    iterRef.next = null;
                    if (prev == null) head = node;
                    else prev.next = node;
                } else prev = iterRef;
            }
            // Clears the queue's registry field, not the local list.
            if (head == null) itrs = null;
        }

        final void register(Itr itr) {
            head = new IterRef(itr, head);
        }

        /**
         * Probes a bounded number of nodes, 4 normally or 16 when tryHarder, starting after
         * sweepCursor and wrapping to head at most once. Each dead or detached node is unlinked,
         * with p trailing q for the splice, and finding one resets the budget to 16.
         */
        final void sweep(boolean tryHarder) {
            int sweeps = tryHarder ? 16 : 4;
            IterRef o, p;
            boolean passedGo;
            if ((p = sweepCursor) == null) {
                o = head;
                passedGo = true;
            } else {
                o = p.next;
                passedGo = false;
            }
            for (; sweeps > 0; --sweeps) {
                IterRef q;
                if (o == null) {
                    // The sweep has already wrapped once, so the whole list has been checked.
                    if (passedGo) break;
                    q = head;
                    passedGo = true;
                    p = null;
                } else {
                    q = o;
                }
                final Itr it = q.get();
                final IterRef next = q.next;
                if (it == null || it.isDetached()) {
                    // a stale iterator was found, so keep probing longer
                    sweeps = 16;
                    q.clear();
                    q.next = null;
                    if (p == null) {
                        head = next;
                        // The list is now empty, so the registry is dropped.
                        if (next == null) {
                            itrs = null;
                            return;
                        }
                    } else p.next = next;
                } else {
                    p = q;
                }
                o = next;
            }
            // Remembers where to continue, unless the end of the list was reached.
            sweepCursor = o != null ? p : null;
        }

        /**
         * Detaches every live iterator and drops the registry; used when the queue empties or is
         * cleared.
         */
        final void shutdown() {
            Itr it;
            for (IterRef next, node = head; node != null; node = next) {
                next = node.next;
                if ((it = node.get()) != null) {
                    node.clear();
                    it.detach();
                }
            }
            head = null;
            itrs = null;
        }

        /**
         * Called after a removal at head: an empty queue detaches all iterators, and a head that
         * just wrapped to 0 counts a lap.
         */
        final void sweepIfNeeded() {
            if (count == 0) shutdown();
            else if (RingBlockingQueue.this.head == 0) expungeStaleIterators();
        }

        /**
         * Weak so that an abandoned iterator can be garbage collected; the sweeps unlink its
         * cleared reference.
         */
        final class IterRef extends WeakReference<Itr> {
            IterRef next;

            IterRef(Itr itr, IterRef next) {
                super(itr);
                this.next = next;
            }
        }
    }
}
