/*
 * Opens the help box from the main menu and counts its drawn glyphs. It then checks that down and
 * up each change the box's vertex positions once it has faded in, and that back removes the box.
 */
package app;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import altaria.microedition.m3g.Mesh;
import com.telbevex.bcski.HostRunner;

/** Job 3: the help text in its box, scrolled by down and up, closed by back. */
@RunWith(HostRunner.class)
public class HelpTest {
	@Test
	public void helpShowsScrollsAndCloses() {
		Play p = Play.start();
		p.menu(78, 83, 72, 65, 69);
		p.press("down", "down", "fire");
		p.await("help box", () -> p.box(1000) != null);
		Mesh box = p.box(1000);
		short[] top = box.getVertexBuffer().m_verts.m_short.clone();
		int glyphs = 0;
		for (int i = 0; i < top.length; i += 12)
			if (top[i] != top[i + 6]) glyphs++;
		assertTrue("text shown: " + glyphs, glyphs > 300);
		p.await("faded in", () -> Play.alpha(box) == 1);
		p.press("down");
		p.await("scrolled down", () -> !Arrays.equals(top, box.getVertexBuffer().m_verts.m_short));
		short[] down = box.getVertexBuffer().m_verts.m_short.clone();
		p.press("up");
		p.await("scrolled up", () -> !Arrays.equals(down, box.getVertexBuffer().m_verts.m_short));
		p.press("back");
		p.await("closed", () -> p.box(1000) == null);
		p.game.stop();
	}
}
