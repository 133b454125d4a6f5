package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import altaria.microedition.m3g.Group;
import com.telbevex.bcski.HostRunner;
import x.X;

/** Job 13: a new surface size lays the menu out again and resets the camera. */
@RunWith(HostRunner.class)
public class ResizeTest {
	@Test
	public void newSizeRelaysMenuAndCamera() {
		Play p = Play.start();
		p.menu(78, 83, 72, 65, 69);
		Group before = p.menu();
		p.game.surface(480, 800);
		p.await("menu laid out again", () -> p.menu() != null && p.menu() != before && X.xScreenWidth == 480);
		p.menu(78, 67, 83, 72, 65, 69); // a menu laid out again offers Continue
		float ratio = ReflectionHelpers.getField(p.app.xCamera, "m_ratio");
		assertEquals(240f / 400f, ratio, 1e-4);
		p.game.stop();
	}
}
