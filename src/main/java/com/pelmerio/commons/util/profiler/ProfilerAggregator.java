package com.pelmerio.commons.util.profiler;

/**
 * The number of calls of a profiled block and their total time, in nanoseconds.
 */
public class ProfilerAggregator {

	private long count;
	private long totalTime;

	synchronized void add(long time) {
		count++;
		totalTime += time;
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized long getTotalTime() {
		return totalTime;
	}
}
