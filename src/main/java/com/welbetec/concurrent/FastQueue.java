/*
 * Bounded queue over a ring of atomic slots, where a null slot means free. Producers claim a
 * sequence number by advancing head with compare-and-set, then store the element once that slot is
 * null. Consumers advance tail the same way and take the element with getAndSet(null), parking
 * until it appears. Both counters start at -1, so the first element uses sequence 0.
 */
package com.welbetec.concurrent;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.LockSupport;

public class FastQueue<T> extends AbstractQueue<T> {

	protected final int capacity;// 容量

	/**
	 * With size 8 the mask is 7, so sequence 9 maps to slot 1.
	 */
	protected final int indexMask;// 取模位掩码

	protected final AtomicReferenceArray<T> nodes;// 容器

	protected final FastAtomicLong head = new FastAtomicLong(-1l); // 头。提供操作offer方法

	protected final FastAtomicLong tail = new FastAtomicLong(-1l); // 尾。提供操作poll方法

	/**
	 * Last head value read by peek or poll, so head is reread only when tail catches up with it.
	 */
	protected long cachecurrent = -1l;// 当前的缓存位置

	public FastQueue() {
		this(1024 * 1024);
	}

	public FastQueue(int size) {
		if (size < 1) {
			throw new IllegalArgumentException("bufferSize must not be less than 1");
		}
		// A single set bit means a power of two, which lets index() mask instead of taking a
		// modulo.
		if (Integer.bitCount(size) != 1) {
			throw new IllegalArgumentException("bufferSize must be a power of 2");
		}
		this.capacity = size;
		this.indexMask = size - 1;
		nodes = new AtomicReferenceArray<T>(size);
	}

	protected final int index(long next) {
		return (int) (next & indexMask);
	}

	@Override
	public boolean offer(T t) {
		checkNotNull(t);
		// After 500 checks that find the slot occupied and head unchanged, the queue counts as
		// full and offer returns false.
		int tryNum = 500;
		long next;
		do {
			next = head.get() + 1l;
			// Rechecking head separates a full slot from another producer having just moved head
			// forward.
			if (nodes.get(index(next)) != null && head.get() + 1l == next) {
				if(--tryNum==0){
					return false;
				}
				Thread.yield();
			}
		} while (nodes.get(index(next)) != null || !head.compareAndSet(next - 1l, next));
		// wait until the claimed slot has been released by a consumer
		while (!nodes.compareAndSet(index(next), null, t)) {
			LockSupport.parkNanos(1l);
		}
		return true;
	}

	@Override
	public T peek() {
		long next = tail.get() + 1l;
		if (next > cachecurrent) {
			if (next > (cachecurrent = head.get())) {
				return null;
			}
		}
		// This can be null if a producer has claimed this sequence but not yet stored its element.
		return nodes.get(index(next));
	}

	@Override
	public T poll() {
		long next;
		do {
			if ((next = tail.get() + 1l) > cachecurrent) {
				// Example: tail -1 and head 2 give next 0, which is not above 2, so a claim is
				// attempted.
				if (next > (cachecurrent = head.get())) {
					return null;
				}
			}
			T t;
			// If another consumer moved tail first, the loop recomputes next and tries again.
			if (tail.compareAndSet(next - 1l, next)) {
				// wait until the producer has stored the element in the claimed slot
				while ((t = nodes.getAndSet(index(next), null)) == null) {
					LockSupport.parkNanos(1l);
				}
				return t;
			}

		} while (true);
	}

	@Override
	public int size() {
		// Negative differences are clamped to 0.
		return (int) Math.max(head.get() - tail.get(), 0);
	}

	@Override
	public boolean isEmpty() {
		if (this.size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean contains(Object o) {
		// Scans the sequences from tail+1 through head; a null o throws from o.equals.
		for (long i = tail.get() + 1; i <= head.get(); i += 1) {
			if (o.equals(nodes.get(index(i)))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Iterator<T> iterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Null is rejected because a null slot marks free space.
	 */
	static void checkNotNull(Object v) {
		if (v == null) {
			throw new NullPointerException();
		}
	}

	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}
}
