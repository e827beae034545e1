/*
 * Wraps a runnable so that the thread waiting on the semaphore wakes once the work has run on the
 * UI thread.
 */
package jp.co.gu3.devicekit;

import java.util.concurrent.Semaphore;

/**
 * Runs the wrapped runnable, then releases the semaphore that runOnUiThreadAndWait waits on.
 */
class ReleasingRunnable implements Runnable {
	private final Runnable runnable;
	private final Semaphore semaphore;

	ReleasingRunnable(Runnable runnable, Semaphore semaphore) {
		this.runnable = runnable;
		this.semaphore = semaphore;
	}

	public void run() {
		try {
			runnable.run();
		} finally {
			semaphore.release();
		}
	}
}
