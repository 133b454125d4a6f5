package app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import altaria.microedition.m3g.Mesh;
import com.telbevex.bcski.HostRunner;

/** Job 4: the About box; '*' adds the frame rate, another key closes it. */
@RunWith(HostRunner.class)
public class AboutTest {
	@Test
	public void aboutShowsFrameRateAndCloses() {
		Play p = Play.start();
		p.menu(78, 83, 72, 65, 69);
		p.press("up", "up", "fire");
		p.await("about box", () -> p.box(100) != null);
		Mesh box = p.box(100);
		int lines = quads(box);
		p.pressUntil("frame rate line", "*", () -> quads(box) > lines);
		p.pressUntil("closed", "fire", () -> p.box(100) == null);
		p.game.stop();
	}

	/** Quads in use: the unused ones collapse to the origin. */
	static int quads(Mesh box) {
		short[] v = box.getVertexBuffer().m_verts.m_short;
		int n = 0;
		for (int i = 0; i < v.length; i += 12)
			if (v[i] != 0 || v[i + 1] != 0 || v[i + 6] != 0) n++;
		return n;
	}
}
