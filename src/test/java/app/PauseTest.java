package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;
import x.Xsound;

/** Job 12: onPause stops the sounds and holds the game loop; onResume goes on. */
@RunWith(HostRunner.class)
public class PauseTest {
	@Test
	public void pauseHoldsAndResumeGoesOn() {
		Play p = Play.start();
		SkiTest.go(p);
		p.await("wind", () -> Xsound.isPlaying(1) != null);
		p.game.m_controller.pause();
		p.game.waitFor(() -> false, 100); // a frame in flight ends
		int frames = p.app.m_fpsFrames;
		p.game.waitFor(() -> false, 500);
		assertEquals("no frame while paused", frames, p.app.m_fpsFrames);
		for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next)
			assertTrue(s.m_filename + " stopped", !s.m_playing);
		p.game.m_controller.resume();
		p.await("frames again", () -> p.app.m_fpsFrames > frames);
		p.game.stop();
	}
}
