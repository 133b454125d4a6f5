/*
 * Exercises the sound and record store wrappers directly, without the game loop. Before each test
 * it sets up a fresh AppView and Launch's fixed MediaPlayer length, and turns sound on; time then
 * advances only by idling the main looper.
 */
package x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import altaria.microedition.m3g.AppView;
import com.telbevex.bcski.HostRunner;
import com.telbevex.bcski.Launch;

/** The J2ME layer on the device: sound through MediaPlayer, the record store in the app's files. */
@RunWith(HostRunner.class)
public class DeviceLayerTest {
	@Before
	public void device() {
		new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet());
		Launch.sounds();
		X.xSoundOff = false;
	}

	/**
	 * A sound counts as playing only when the wrapper's flag and the underlying MediaPlayer both
	 * say so.
	 */
	static boolean playing(Xsound s) {
		return s.m_playing && ((MediaPlayer) s.m_player.m_object).isPlaying();
	}

	@Test
	public void soundPlaysAndChainsOnChannel1() {
		Xsound first = Xsound.play(1, "fab1", 2);
		assertTrue(playing(first));
		Xsound.playNext(1, "fab2", 1);
		assertSame("queued behind the one playing", first, Xsound.isPlaying(1));
		// fab1 was started to play twice and fab2 queued once, so the first SOUND_MS of looper
		// time ends one pass of fab1, and the second ends fab1 and starts fab2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Launch.SOUND_MS));
		assertTrue("plays twice", playing(first));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Launch.SOUND_MS));
		Xsound next = Xsound.isPlaying(1);
		assertTrue(next.m_filename.equals("fab2") && playing(next));
		assertFalse(first.m_playing);
		Xsound.dispose();
	}

	@Test
	public void stoppedSoundsPlayAgainAndLetGo() {
		Player player = Manager.createPlayer("click", "audio/x-wav");
		// EMULATE makes the shadow enforce MediaPlayer's state rules instead of ignoring calls
		// made in a wrong state, so the start after stop is really checked.
		shadowOf((MediaPlayer) player.m_object).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		player.start();
		player.stop();
		player.start();
		assertTrue("started again", ((MediaPlayer) player.m_object).isPlaying());

		Xsound s = Xsound.play("turn");
		MediaPlayer mp = (MediaPlayer) s.m_player.m_object;
		s.stop();
		assertSame("released", ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertTrue("a new player", playing(Xsound.play("turn")));
		Xsound.dispose();
	}

	@Test
	public void prefsWrittenReadBack() {
		Xapp app = new Xapp();
		// A store that was never written reads as false, a second write replaces the first, and
		// reading into a buffer whose length differs from the stored record returns false.
		assertFalse("no store yet", app.xPrefsRead("bcski", new byte[2]));
		assertTrue(app.xPrefsWrite("bcski", new byte[] { 1, 2 }));
		assertTrue(app.xPrefsWrite("bcski", new byte[] { 3, 4 }));
		byte[] b = new byte[2];
		assertTrue(app.xPrefsRead("bcski", b));
		assertArrayEquals(new byte[] { 3, 4 }, b);
		assertFalse("another length", app.xPrefsRead("bcski", new byte[3]));
	}
}
