/*
 * Skis for a while, goes back to the menu, turns sound off and picks Exit, then reads the saved
 * prefs file. It starts a second game to check that the settings, the selected row and the skier's
 * place carry over from that file.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;
import x.X;

/** Job 10: Exit saves settings, place and health; the next start continues there. */
@RunWith(HostRunner.class)
public class ExitContinueTest {
	@Test
	public void exitSavesAndContinueResumes() throws Exception {
		Play p = Play.start();
		Skier s = SkiTest.go(p);
		p.hold(KeyEvent.KEYCODE_DPAD_UP, 1500);
		p.press("back");
		p.menu(78, 67, 86, 83, 72, 65, 69);
		p.press("down", "down", "fire"); // sound off
		p.press("up", "up", "up", "up", "fire"); // Exit
		p.await("finished", () -> p.game.m_finished);
		byte[] file = Files.readAllBytes(new File(p.game.m_activity.getFilesDir(), "bcski").toPath());
		// Bytes 18 to 21 hold x, then y, as little-endian signed shorts: the low byte is masked to
		// 0..255 and the high byte keeps its sign, so 0x10 followed by 0xFF gives 16 | -256 =
		// -240.
		int x = (short) ((file[12 + 6] & 255) | file[12 + 7] << 8), y = (short) ((file[12 + 8] & 255) | file[12 + 9] << 8);
		assertEquals((int) s.m_x, x);
		assertEquals((int) s.m_y, y);
		assertTrue("place saved", x != 0 && y != 0);
		assertEquals("sound off, music off", 3, file[12]);

		Play q = Play.start();
		q.menu(78, 67, 83, 72, 65, 69);
		assertTrue(X.xSoundOff && X.xMusicOff);
		assertEquals('C', q.selected());
		q.press("fire");
		q.await("skiing", () -> q.menu() == null);
		assertEquals(x, (int) q.app.m_player.m_x, 1);
		assertEquals(y, (int) q.app.m_player.m_y, 1);
		q.game.stop();
	}
}
