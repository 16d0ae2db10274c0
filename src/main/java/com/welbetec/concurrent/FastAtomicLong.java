/*
 * Keeps a long in the inherited value field, read directly and changed atomically through one
 * updater shared by all instances.
 */
package com.welbetec.concurrent;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * A padded volatile long with an atomic compare-and-set.
 */
class FastAtomicLong extends Value {

	/**
	 * newUpdater needs Value to declare value as a volatile long, or class initialisation fails.
	 */
	private static final AtomicLongFieldUpdater<Value> VALUE = AtomicLongFieldUpdater.newUpdater(Value.class, "value");

	FastAtomicLong(long initialValue) {
		this.value = initialValue;
	}

	public long get() {
		return value;
	}

	public boolean compareAndSet(long expect, long update) {
		return VALUE.compareAndSet(this, expect, update);
	}
}
