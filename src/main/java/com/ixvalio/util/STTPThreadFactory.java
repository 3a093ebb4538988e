package com.ixvalio.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory giving pool threads a readable name ("name-N"); threads are daemons so a pool
 * left running does not keep the JVM alive.
 */
public class STTPThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger counter = new AtomicInteger();

	public STTPThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The counter starts at 1, so the first thread is "name-1".
		Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
