package com.telbevex.bcski;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import altaria.microedition.m3g.AppView;
import x.X;
import x.Xsound;

/**
 * The start of the game on this machine, where Robolectric is the Android host (run as
 * `mvn -q test -Dtest=Launch -Dkeys="..."`). It builds AppActivity, gives AppView an 800x480
 * surface and window focus, plays the key script of -Dkeys (up, down, left, right, fire, back,
 * menu, a single character, touch:X,Y, hold:WORD:MS, drag:X1,Y1,X2,Y2, wait:MS) and prints, as
 * they happen, each sound that starts playing, each page the app opens, each file it saves and
 * the activity finishing. It stops the game with AppView.stop(), never onDestroy, which ends the
 * process. The tests start the game through it too.
 */
@RunWith(HostRunner.class)
public class Launch {
	/** Each raw sound plays this long on Robolectric's MediaPlayer. */
	public static final int SOUND_MS = 300;
	/** A key or touch is held this long, as a player's would be, so the game reads it first. */
	static final int HOLD_MS = 100;
	/** A drag moves from its first point to its last in this many steps, HOLD_MS / 2 apart. */
	static final int DRAG_STEPS = 5;

	public ActivityController<AppActivity> m_controller;
	public AppActivity m_activity;
	public AppView m_view;
	/** Started intents (pages) and the sounds started so far, in order. */
	public List<Intent> m_pages = new ArrayList<Intent>();
	public List<String> m_sounds = new ArrayList<String>();
	public boolean m_finished;
	List<Xsound> m_playing = new ArrayList<Xsound>();
	Map<String, Integer> m_files = new HashMap<String, Integer>();

	@Test
	public void play() {
		Launch game = start();
		for (String word : System.getProperty("keys", "").trim().split("\\s+"))
			if (!word.isEmpty())
				game.play(word);
		game.stop();
	}

	public static Launch start() {
		// A new process starts with the sound on; the game before it ended with it off.
		X.xSoundOff = false;
		sounds();
		Launch game = new Launch();
		game.m_controller = Robolectric.buildActivity(AppActivity.class).setup();
		game.m_activity = game.m_controller.get();
		game.m_view = game.m_activity.m_view;
		game.surface(800, 480);
		game.m_controller.windowFocusChanged(true);
		return game;
	}

	/** Every raw sound plays SOUND_MS on Robolectric's MediaPlayer. */
	public static void sounds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
	}

	public void surface(int width, int height) {
		SurfaceHolder holder = m_view.getHolder();
		m_view.surfaceCreated(holder);
		m_view.surfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
	}

	public void play(String word) {
		if (word.startsWith("wait:")) {
			waitFor(() -> false, Integer.parseInt(word.substring(5)));
			return;
		}
		if (word.startsWith("hold:")) {
			int colon = word.lastIndexOf(':');
			key(keyCode(word.substring(5, colon)), true);
			waitFor(() -> false, Integer.parseInt(word.substring(colon + 1)));
			key(keyCode(word.substring(5, colon)), false);
		} else if (word.startsWith("drag:")) {
			String[] xy = word.substring(5).split(",");
			int x1 = Integer.parseInt(xy[0]), y1 = Integer.parseInt(xy[1]), x2 = Integer.parseInt(xy[2]), y2 = Integer.parseInt(xy[3]);
			touch(x1, y1, MotionEvent.ACTION_DOWN);
			for (int i = 1; i <= DRAG_STEPS; i++) {
				waitFor(() -> false, HOLD_MS / 2);
				touch(x1 + (x2 - x1) * i / DRAG_STEPS, y1 + (y2 - y1) * i / DRAG_STEPS, MotionEvent.ACTION_MOVE);
			}
			waitFor(() -> false, HOLD_MS);
			touch(x2, y2, MotionEvent.ACTION_UP);
		} else if (word.startsWith("touch:")) {
			String[] xy = word.substring(6).split(",");
			touch(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), MotionEvent.ACTION_DOWN);
			waitFor(() -> false, HOLD_MS);
			touch(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), MotionEvent.ACTION_UP);
		} else {
			key(keyCode(word), true);
			waitFor(() -> false, HOLD_MS);
			key(keyCode(word), false);
		}
		waitFor(() -> false, HOLD_MS);
	}

	static int keyCode(String word) {
		switch (word) {
		case "up": return KeyEvent.KEYCODE_DPAD_UP;
		case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "fire": return KeyEvent.KEYCODE_DPAD_CENTER;
		case "back": return KeyEvent.KEYCODE_BACK;
		case "menu": return KeyEvent.KEYCODE_MENU;
		}
		char c = word.length() == 1 ? word.charAt(0) : '?';
		if (c >= '0' && c <= '9') return KeyEvent.KEYCODE_0 + c - '0';
		if (c >= 'a' && c <= 'z') return KeyEvent.KEYCODE_A + c - 'a';
		if (c == '*') return KeyEvent.KEYCODE_STAR;
		if (c == '#') return KeyEvent.KEYCODE_POUND;
		throw new IllegalArgumentException("no key " + word);
	}

	public void key(int keyCode, boolean down) {
		KeyEvent e = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
		if (down) m_activity.onKeyDown(keyCode, e);
		else m_activity.onKeyUp(keyCode, e);
	}

	public void touch(int x, int y, int action) {
		long t = SystemClock.uptimeMillis();
		m_view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Runs the main looper and reports until done holds or ms pass; true when it held.
	 */
	public boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		for (;;) {
			report();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	void report() {
		List<Xsound> playing = new ArrayList<Xsound>();
		for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next)
			if (s.m_playing) {
				playing.add(s);
				if (!m_playing.contains(s)) {
					m_sounds.add(s.m_filename);
					System.out.println("sound " + s.m_filename);
				}
			}
		m_playing = playing;
		for (Intent i; (i = shadowOf(m_activity).getNextStartedActivity()) != null;) {
			m_pages.add(i);
			System.out.println("page " + i.getAction() + " " + i.getDataString());
		}
		File[] files = m_activity.getFilesDir().listFiles();
		for (File f : files == null ? new File[0] : files) {
			try {
				byte[] b = Files.readAllBytes(f.toPath());
				Integer hash = Arrays.hashCode(b);
				if (!hash.equals(m_files.put(f.getName(), hash))) {
					System.out.println("saved " + f.getName() + " " + b.length + " bytes " + Arrays.toString(b));
				}
			} catch (java.io.IOException e) {
			}
		}
		if (m_activity.isFinishing() && !m_finished) {
			m_finished = true;
			System.out.println("finished");
		}
	}

	/**
	 * Stops the game the way AppView does when the activity goes, and waits for its thread to end
	 * (it finishes the activity last).
	 */
	public void stop() {
		m_view.stop();
		waitFor(() -> m_finished, 20000);
	}
}
