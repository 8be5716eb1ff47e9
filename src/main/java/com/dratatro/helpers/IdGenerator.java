/*
 * Hands out increasing int ids from one shared atomic counter seeded randomly below 95% of
 * Integer.MAX_VALUE.
 */
package com.dratatro.helpers;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

	private static AtomicInteger seq = new AtomicInteger((int) (Math.random()*0.95*Integer.MAX_VALUE));

	private IdGenerator() {
	}

	public static int getUniqueId() {
		return seq.incrementAndGet();
	}

}
