package com.calsatro.common.threading;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A batch of tasks on the worker pool: after a job that timed out and a reset whose kill could not
 * end the stuck task, the next job's tasks still run.
 */
@Timeout(60)
class MultiTaskerTest {

	@Test
	void runsTheNextJobAfterAResetWhoseKillTimedOut() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		List<Object> done = Collections.synchronizedList(new ArrayList<>());
		MultiTasker tasker = new MultiTasker("MultiTaskerTest", 1, Thread.NORM_PRIORITY, false) {
			@Override
			protected void dispatch(Object obj) {
				// "stuck" ignores interrupts until released
				while ("stuck".equals(obj) && release.getCount() > 0)
					try {
						release.await();
					} catch (InterruptedException ie) {
					}
				done.add(obj);
			}

			@Override
			protected void handleThreadException(Throwable t) {
			}
		};
		tasker.runMultiTaskJob("stuck");
		assertThrows(MultiTasker.TimeoutException.class, () -> tasker.waitFor(1));
		assertThrows(Exception.class, tasker::reset);
		release.countDown();

		tasker.runMultiTaskJob("next");
		tasker.waitFor(5);
		assertTrue(done.contains("next"));
	}
}
