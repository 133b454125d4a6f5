package app;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;
import x.X;

/** Job 2: the Sound row turns effects off and on, and its text flips. */
@RunWith(HostRunner.class)
public class SoundTest {
	@Test
	public void soundRowFlipsEffects() {
		Play p = Play.start();
		p.menu(78, 83, 72, 65, 69);
		short[] on = p.row('S');
		p.press("down", "fire");
		p.await("sound off", () -> X.xSoundOff);
		p.await("row text flips", () -> !Arrays.equals(on, p.row('S')));
		p.press("touch:400,160"); // the Sound row: its click is silent, and sound comes back on
		p.await("sound on", () -> !X.xSoundOff);
		assertFalse(p.game.m_sounds.contains("click"));
		p.await("row text flips back", () -> Arrays.equals(on, p.row('S')));
		p.press("touch:400,160");
		p.await("click", () -> p.game.m_sounds.contains("click"));
		p.game.stop();
	}
}
