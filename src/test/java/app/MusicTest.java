package app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;
import x.Xsound;

/** Job 11: wind while music is off; with music on, the theme's tracks chained on channel 1. */
@RunWith(HostRunner.class)
public class MusicTest {
	@Test
	public void windThenChainedTracks() {
		Play p = Play.start();
		SkiTest.go(p);
		p.await("wind while music is off", () -> p.game.m_sounds.contains("wind"));
		p.press("back");
		p.menu(78, 67, 86, 83, 72, 65, 69);
		p.press("up", "fire");
		p.menu(71, 0x50, 84, 77, 66, 0x51);
		p.press("down", "down", "down", "fire", "up", "up", "up", "fire"); // Music: 2, Go
		p.await("theme 2 on channel 1", () -> p.game.m_sounds.contains("electrok1"));
		p.await("Follow smoke", () -> p.box(80) != null);
		p.pressUntil("skiing", "fire", () -> p.box(80) == null);
		// while skiing, each second queues the theme's next track behind the one playing
		p.await("tracks follow", () -> p.game.m_sounds.stream().filter(n -> n.startsWith("electrok")).count() > 2);
		assertTrue(Xsound.isPlaying(1) == null || Xsound.isPlaying(1).m_filename.startsWith("electrok"));
		p.game.stop();
	}
}
