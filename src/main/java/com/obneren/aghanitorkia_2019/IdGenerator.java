/*
 * Hands out increasing codes from one process-wide atomic counter, so concurrent callers never
 * receive the same code; the first code is 1.
 */
package com.obneren.aghanitorkia_2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents.
 */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	/** A code no earlier call returned. */
	public static int next() {
		return lastId.incrementAndGet();
	}
}
