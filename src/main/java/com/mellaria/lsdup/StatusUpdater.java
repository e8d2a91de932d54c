/*
 * Holds one named counter per item and prints them all to standard error as tab-separated "name:
 * value" at most once per interval. Callers change counters by index with add or set and call
 * update often, and update prints only when a full increment has passed since the start of the
 * current period.
 */
package com.mellaria.lsdup;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class StatusUpdater {
	
	private long[] updates;
	private String[] names;
	private long incrementNanos;
	private long startNanos;
	
	public StatusUpdater(long updateIncrementMillis, String ... items) {
		this.incrementNanos = TimeUnit.MILLISECONDS.toNanos(updateIncrementMillis);
		this.names = Arrays.copyOf(items, items.length);
		this.updates = new long[items.length];
		Arrays.fill(this.updates, 0);
		this.startNanos = System.nanoTime();
	}
	
	public StatusUpdater add(int index, long value) {
		this.updates[index] += value;
		return this;
	}
	
	public StatusUpdater set(int index, long value) {
		this.updates[index] = value;
		return this;
	}
	
	public StatusUpdater update() {
		// The period start moves forward by exactly one increment, not to the current time. After
		// a long gap, each following call prints again until the start catches up.
		if (System.nanoTime() - this.startNanos >= this.incrementNanos) {
			this.startNanos += this.incrementNanos;
			for (int index = 0; index < names.length; index++) {
				System.err.print(names[index]);
				System.err.print(": ");
				System.err.print(updates[index]);
				System.err.print("\t");
			}
			System.err.println();
		}
		return this;
	}
}
