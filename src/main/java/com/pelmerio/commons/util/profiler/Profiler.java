package com.pelmerio.commons.util.profiler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts calls and their time per named block, when the system property pelmerio.profiler is true.
 */
public class Profiler {

	private static final ConcurrentHashMap<String,ProfilerAggregator> aggregators = new ConcurrentHashMap<String,ProfilerAggregator>();

	public static boolean isEnabled() {
		return Boolean.getBoolean("pelmerio.profiler");
	}

	/**
	 * Returns the aggregator kept for that block name; text describes the call and is not kept.
	 */
	public static ProfilerAggregator startProfileBlock(String name, String text) {
		return aggregators.computeIfAbsent(name, n -> new ProfilerAggregator());
	}

	/**
	 * The current time in nanoseconds.
	 */
	public static long getCurrentTime() {
		return System.nanoTime();
	}

	/**
	 * Adds one call, and the time elapsed since startTime, to the aggregator.
	 */
	public static void endProfileBlock(ProfilerAggregator agg, long startTime) {
		agg.add(getCurrentTime()-startTime);
	}

	public static ProfilerAggregator getAggregator(String name) {
		return aggregators.get(name);
	}
}
