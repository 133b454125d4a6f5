/*
 * Steps through the new game setup rows and uses the vertex and texture snapshot from Play.row to
 * tell when a row's text changed. It then flips the music row and goes back, and the main menu
 * that comes back holds one more row ID than before.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;
import x.X;

/** Job 5: the new game setup: level (Training only), trail steps, music, back. */
@RunWith(HostRunner.class)
public class NewGameTest {
	@Test
	public void setupRowsStepAndGoBack() {
		Play p = Play.start();
		p.menu(78, 83, 72, 65, 69);
		p.press("fire");
		p.menu(71, 0x50, 84, 77, 66, 0x51);
		assertEquals('G', p.selected());
		short[] training = p.row(0x50);
		p.press("down", "right");
		assertArrayEquals("any level choice goes back to Training", training, p.row(0x50));
		p.press("down");
		short[] trail1 = p.row(84);
		p.press("right");
		short[] trail2 = p.row(84);
		assertFalse(Arrays.equals(trail1, trail2));
		// Two fire presses on the trail row step it from 2 through 3 and round to 1, so the
		// snapshot matches trail 1 again.
		p.press("fire", "fire");
		assertArrayEquals("trail 3 steps on to 1", trail1, p.row(84));
		p.press("left");
		assertFalse("trail 1 steps back to 3", Arrays.equals(trail1, p.row(84)) || Arrays.equals(trail2, p.row(84)));
		p.press("left");
		assertArrayEquals(trail2, p.row(84));
		p.press("down", "fire");
		assertFalse("Music: 2", X.xMusicOff);
		assertEquals(4, p.app.m_musicTheme);
		p.press("fire");
		assertEquals("Music: off", true, X.xMusicOff);
		p.press("down", "down", "fire");
		p.menu(78, 67, 83, 72, 65, 69);
		p.game.stop();
	}
}
