package sts.drivers.common;

/**
 * Sleep until at least the specified interval has
 * elapsed, even if {@link Thread#sleep} returns early.
 */
public class SleeperImpl implements Sleeper {
	public void sleep(int milliseconds) {
		long now = System.currentTimeMillis();
		long endTime = now + milliseconds;
		// The loop repeats after an interrupt or an early wakeup, sleeping only the time still
		// remaining, so interrupts are swallowed rather than ending the wait.
		while (now < endTime) {
			try {
				Thread.sleep(endTime - now);
			} catch (InterruptedException ignoreMe) {}
			now = System.currentTimeMillis();
		}
	}
}
