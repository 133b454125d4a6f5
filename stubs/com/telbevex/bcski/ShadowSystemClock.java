package com.telbevex.bcski;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for a device's clock, part of running the app under Robolectric here (not of the app):
 * Robolectric's SystemClock.sleep only moves its own clock and returns at once, so the game loop,
 * which paces its frames with it (Xapp.xWait, 16 ms a frame) and applies its physics per frame,
 * would spin thousands of frames a second. Here sleep(ms) really waits ms, as a device does, and
 * then moves Robolectric's clock by the same ms, so MediaPlayer completions still come after their
 * length when the main looper is idled.
 */
@Implements(SystemClock.class)
public class ShadowSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		boolean interrupted = false;
		for (long end = System.nanoTime() + ms * 1000000; ; ) {
			long left = (end - System.nanoTime()) / 1000000;
			if (left <= 0) break;
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true; // as on a device, sleep ignores interrupts and keeps waiting
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
		ShadowPausedSystemClock.sleep(ms);
	}
}
