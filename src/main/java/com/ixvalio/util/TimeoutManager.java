/*
 * Runs timeouts, and optional countdown ticks before them, on a shared scheduled pool, and passes
 * each one to the registered listeners. Each scheduling call maps a fresh Schedule to the object
 * and cancels the old one. Before notifying, each task checks that its Schedule is still the
 * mapped one. The object's entry is removed after its timeout notification.
 */
package com.ixvalio.util;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules objects to time out at a given date, optionally with periodic countdown ticks before
 * the timeout, and notifies its listeners. An object stays scheduled until its listeners have
 * been notified of its timeout, or until it is unscheduled.
 */
public class TimeoutManager<T> {

	private static final Logger log = LoggerFactory.getLogger(TimeoutManager.class);

	private final ScheduledThreadPoolExecutor executor;
	private final List<TimeoutManagerListener<T>> listeners = new CopyOnWriteArrayList<TimeoutManagerListener<T>>();
	private final Map<T, Schedule> schedules = new ConcurrentHashMap<T, Schedule>();

	public TimeoutManager(int threadPoolSize) {
		// At least one thread is used; removing cancelled tasks keeps frequent rescheduling from
		// filling the queue.
		executor = new ScheduledThreadPoolExecutor(Math.max(1, threadPoolSize), new STTPThreadFactory("TimeoutManager"));
		executor.setRemoveOnCancelPolicy(true);
	}

	public void addListener(TimeoutManagerListener<T> listener) {
		listeners.add(listener);
	}

	public void scheduleTimeout(T o, Date date) {
		// A past date gives a negative delay, which is clamped to zero, so the timeout fires at
		// once.
		schedule(o, date.getTime() - System.currentTimeMillis(), 0, null);
	}

	public void scheduleTimeoutAndCountdown(T o, Date date, long period, TimeUnit unit) {
		schedule(o, date.getTime() - System.currentTimeMillis(), period, unit);
	}

	public void reschedule(T o, Date date) {
		scheduleTimeout(o, date);
	}

	/** Reschedules the timeout to happen timeout milliseconds from now. */
	public void reschedule(T o, long timeout) {
		schedule(o, timeout, 0, null);
	}

	public void rescheduleWithCountdown(T o, Date date, long period, TimeUnit unit) {
		scheduleTimeoutAndCountdown(o, date, period, unit);
	}

	public void rescheduleWithCountdown(T o, long timeout, long period, TimeUnit unit) {
		schedule(o, timeout, period, unit);
	}

	public void unschedule(T o) {
		Schedule s = schedules.remove(o);
		if (s != null) {
			s.cancel();
		}
	}

	public boolean isScheduled(T o) {
		return o != null && schedules.containsKey(o);
	}

	private void schedule(final T o, long delayMillis, long period, TimeUnit unit) {
		final Schedule s = new Schedule();
		// The new Schedule is mapped before the old one is cancelled, so old tasks already running
		// see they are stale.
		Schedule old = schedules.put(o, s);
		if (old != null) {
			old.cancel();
		}
		final long delay = Math.max(0L, delayMillis);
		// No unit means no ticks; a period under one millisecond truncates to zero and also
		// disables ticks.
		final long periodMillis = unit == null ? 0L : unit.toMillis(period);
		// Holding the Schedule's lock until both futures are stored makes a concurrent cancel wait
		// for them rather than miss one.
		synchronized (s) {
			if (periodMillis > 0 && delay >= periodMillis) {
				// ticks fall on whole periods before the timeout; each carries the periods left
				final long end = System.currentTimeMillis() + delay;
				s.countdown = executor.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						// For example, with a delay of 10500 ms and a period of 1000 ms, ticks
						// start at 500 ms with left = round(10000/1000) = 10, then 9, down to 1 at
						// 9500 ms.
						int left = (int) Math.round((end - System.currentTimeMillis()) / (double) periodMillis);
						// Ticks that land at the end (left 0) or belong to a replaced schedule are
						// dropped.
						if (left > 0 && schedules.get(o) == s) {
							for (TimeoutManagerListener<T> l : listeners) {
								try {
									l.onCountdown(o, left);
								} catch (Throwable t) {
									log.error("Countdown notification failed for " + o, t);
								}
							}
						}
					}
				}, delay % periodMillis, periodMillis, TimeUnit.MILLISECONDS);
			}
			s.timeout = executor.schedule(new Runnable() {
				@Override
				public void run() {
					s.cancelCountdown();
					if (schedules.get(o) != s) {
						return;
					}
					try {
						for (TimeoutManagerListener<T> l : listeners) {
							try {
								l.onTimeout(o);
							} catch (Throwable t) {
								log.error("Timeout notification failed for " + o, t);
							}
						}
					} finally {
						// The conditional remove keeps a Schedule that a listener installed by
						// rescheduling the object during onTimeout.
						schedules.remove(o, s);
					}
				}
			}, delay, TimeUnit.MILLISECONDS);
		}
	}

	private static final class Schedule {
		private ScheduledFuture<?> timeout;
		private ScheduledFuture<?> countdown;

		synchronized void cancelCountdown() {
			if (countdown != null) {
				countdown.cancel(false);
			}
		}

		/**
		 * cancel(false) lets a task that is already running finish.
		 */
		synchronized void cancel() {
			cancelCountdown();
			if (timeout != null) {
				timeout.cancel(false);
			}
		}
	}
}
