/*
 * Enters the new game setup from the main menu and moves its highlight up twice, which wraps from
 * the first row to a lower one. It then presses fire and checks that a view intent for the store
 * link was started while the level index stays 0.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;

/** Job 6: Buy full version opens the store page; the game stays Lite. */
@RunWith(HostRunner.class)
public class BuyTest {
	@Test
	public void buyOpensStorePage() {
		Play p = Play.start();
		p.menu(78, 83, 72, 65, 69);
		p.press("fire");
		p.menu(71, 0x50, 84, 77, 66, 0x51);
		p.press("up", "up", "fire");
		// m_pages fills only when Launch.waitFor reports started intents, so awaiting a non-empty
		// list makes entry 0 the store page.
		p.await("store page", () -> !p.game.m_pages.isEmpty());
		Intent page = p.game.m_pages.get(0);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("market://details?id=YOUR_APP_ID", page.getDataString());
		assertEquals("still Training", 0, p.app.m_level);
		p.game.stop();
	}
}
