package com.welbetec.concurrent;

class Value extends Head {

	/**
	 * Declared after the seven long fields inherited from Head.
	 */
	protected volatile long value;
}
