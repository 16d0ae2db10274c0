package com.welbetec.concurrent;

/**
 * Declares seven long fields that subclasses such as Value inherit.
 */
class Head {
	protected long p1, p2, p3, p4, p5, p6, p7;
}
