package app;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;
import com.telbevex.bcski.Launch;
import x.Xmidlet;

/**
 * The game started as the README starts it, with what a test reads of it: the open menu's rows
 * (their user IDs), the selected row, the sprite boxes shown, the App itself.
 */
final class Play {
	static final long DEADLINE = 30000;
	final Launch game;
	final App app;

	Play(Launch launch) {
		game = launch;
		app = (App) ((Xmidlet) ReflectionHelpers.getField(launch.m_view, "m_midlet")).m_canvas.m_app;
	}

	/** The last game started: a test that failed before stopping it is stopped first. */
	static Play s_last;

	static Play start() {
		if (s_last != null && !s_last.game.m_finished) s_last.game.stop();
		return s_last = new Play(Launch.start());
	}

	void await(String what, BooleanSupplier done) {
		assertTrue(what, game.waitFor(done, DEADLINE));
	}

	static float alpha(Node node) {
		return ReflectionHelpers.getField(node, "m_alpha");
	}

	Group menu() {
		Group sprites = app.m_sprites.m_group;
		for (int i = 0, n = sprites.getChildCount(); i < n; i++)
			if (sprites.getChild(i) instanceof Group) return (Group) sprites.getChild(i);
		return null;
	}

	List<Integer> rows() {
		List<Integer> ids = new ArrayList<Integer>();
		Group g = menu();
		for (int i = 0, n = g == null ? 0 : g.getChildCount(); i < n; i++)
			ids.add(g.getChild(i).getUserID());
		return ids;
	}

	int selected() {
		Group g = menu();
		for (int i = 0, n = g == null ? 0 : g.getChildCount(); i < n; i++)
			if (alpha(g.getChild(i)) == 1) return g.getChild(i).getUserID();
		return 0;
	}

	/** Waits for a menu of these rows that has faded in far enough to take keys. */
	void menu(Integer... ids) {
		List<Integer> want = java.util.Arrays.asList(ids);
		await("menu " + want + ", shown " + rows(), () -> want.equals(rows()) && alpha(menu()) >= .5f);
	}

	/** Positions and texture coordinates of the open menu's row: they change with its text. */
	short[] row(int id) {
		Group g = menu();
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChild(i).getUserID() == id) {
				VertexBuffer vb = ((Mesh) g.getChild(i)).getVertexBuffer();
				VertexArray uv = ReflectionHelpers.getField(vb, "m_tcoords");
				short[] xyz = vb.m_verts.m_short, st = uv.m_short, both = java.util.Arrays.copyOf(xyz, xyz.length + st.length);
				System.arraycopy(st, 0, both, xyz.length, st.length);
				for (int v = 0; v < st.length / 2; v++) // unused quads keep old texture coordinates
					if (xyz[3 * v] == 0 && xyz[3 * v + 1] == 0) both[xyz.length + 2 * v] = both[xyz.length + 2 * v + 1] = 0;
				return both;
			}
		return null;
	}

	/** The sprite box of this many quads, or null. */
	Mesh box(int quads) {
		Group sprites = app.m_sprites.m_group;
		for (int i = 0, n = sprites.getChildCount(); i < n; i++) {
			Node node = sprites.getChild(i);
			if (node instanceof Mesh) {
				VertexArray va = ((Mesh) node).getVertexBuffer().m_verts;
				if (va != null && va.m_short.length == quads * 12) return (Mesh) node;
			}
		}
		return null;
	}

	void press(String... words) {
		for (String w : words) game.play(w);
	}

	/** Presses until done holds: waitKey passes over keys for its first half second. */
	void pressUntil(String what, String word, BooleanSupplier done) {
		await(what, () -> {
			press(word);
			return done.getAsBoolean();
		});
	}

	void hold(int keyCode, long ms) {
		game.key(keyCode, true);
		game.waitFor(() -> false, ms);
		game.key(keyCode, false);
	}
}
