package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;

/** Job 1: the title, then the main menu, whose highlight moves and whose rows pick by key or touch. */
@RunWith(HostRunner.class)
public class StartTest {
	@Test
	public void titleThenMainMenu() {
		Play p = Play.start();
		p.menu(78, 83, 72, 65, 69);
		assertNotNull("title picture", p.app.m_title);
		assertEquals('N', p.selected());
		p.press("down");
		assertEquals('S', p.selected());
		p.press("up", "up");
		assertEquals('E', p.selected());
		p.press("touch:400,240"); // the Help row
		p.await("help box", () -> p.box(1000) != null);
		p.game.stop();
	}
}
