package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;
import x.Xvector;

/** Job 8: skiing to the camp ends the trail with its score, saved as best; no health left ends it too. */
@RunWith(HostRunner.class)
public class FinishTest {
	@Test
	public void campWinsAndNoHealthLoses() throws Exception {
		Play p = Play.start();
		Skier s = SkiTest.go(p);
		Xvector goal = p.app.m_goal;
		// A player's way down: turn toward the smoke while off by more than 10 degrees, else push.
		assertTrue("You made it!", p.game.waitFor(() -> {
			float off = (float) Math.toDegrees(Math.atan2(s.m_x - goal.m_x, goal.m_y - s.m_y)) - s.m_heading;
			off -= 360 * Math.round(off / 360);
			p.hold(off > 10 ? KeyEvent.KEYCODE_DPAD_LEFT : off < -10 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_UP, 100);
			return p.box(60) != null && p.game.m_sounds.contains("won_game");
		}, 120000));
		byte[] prefs = Files.readAllBytes(new File(p.game.m_activity.getFilesDir(), "bcski").toPath());
		int best = prefs[12 + 10] & 255; // file head 8, record length 4, then best of Training trail 1
		assertTrue("best score, health left at the camp: " + best, best > 0 && best < 100);
		p.pressUntil("next trail", "fire", () -> p.box(60) == null);
		p.menu(71, 0x50, 84, 77, 66, 0x51);
		assertEquals(1, p.app.m_track);
		p.press("fire");
		p.await("skiing trail 2", () -> p.menu() == null);
		s.m_health = 0;
		p.await("You're smoked", () -> p.box(60) != null && p.game.m_sounds.contains("lost_game"));
		p.game.stop();
	}
}
