/*
 * Loads the sphere and skier models and the Training elevation tile the way the game does. It
 * checks the shapes the game relies on: the sphere's radius and normals, the skier's height and
 * poses, and heights along trail 1.
 */
package terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import altaria.microedition.m3g.AppView;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.SkinnedMesh;
import altaria.microedition.m3g.VertexBuffer;
import altaria.microedition.m3g.World;
import com.telbevex.bcski.HostRunner;
import x.Xmidlet;

/** The raw resources as the game reads them: the two models and the Training elevation tile. */
@RunWith(HostRunner.class)
public class ResourcesTest {
	@Test
	public void modelsAndTileHaveTheShapesTheGameNeeds() throws Exception {
		// An AppView is built on a fresh activity before any Loader call; the view is not kept.
		new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet());

		VertexBuffer ball = ((Mesh) ((World) Loader.load("sphere")[0]).getChild(3)).getVertexBuffer();
		short[] v = ball.m_verts.m_short;
		float r = 0;
		// Vertex components are stored as shorts with one scale, so the radius is the largest
		// absolute component times m_vscale.
		for (short c : v) r = Math.max(r, Math.abs(c * ball.m_vscale));
		assertEquals("radius", .5f, r, .01f);
		assertEquals("a byte normal per vertex", v.length, ball.getNormals().m_byte.length);

		World lady = (World) Loader.load("lady14")[0];
		assertNotNull(lady.getActiveCamera());
		SkinnedMesh skier = (SkinnedMesh) lady.find(59);
		Set<String> poses = new HashSet<String>();
		// Sampling at 1000, 3000 and so on up to 13000 gives seven times; the set keeps distinct
		// vertex arrays only, so any repeated pose would shrink it below 7.
		for (int t = 1000; t < 14000; t += 2000) {
			skier.animate(t);
			float[] p = skier.getVertexBuffer().m_verts.m_float.array();
			poses.add(java.util.Arrays.toString(p));
			if (t == 13000) {
				float top = 0;
				for (int i = 2; i < p.length; i += 3) top = Math.max(top, p[i]);
				assertEquals("height", 1.7f, top, .1f);
			}
		}
		assertEquals("a pose for each segment", 7, poses.size());

		Theight th = new Theight();
		th.init(37.630165f, -119.032790f, 1.75f); // Training, as App.levelInit
		int last = Integer.MAX_VALUE;
		for (int d = 0; d <= 500; d += 100) { // toward trail 1's goal, 500 m at heading 135
			// Positions are scaled by 65536: 100 m along heading 135 is about 70.71 m on each
			// axis, so both arguments are -(int)(70.71 * 65536) = -4634050.
			int h = th.getHeight(-(int) (d * .7071f * 65536), -(int) (d * .7071f * 65536));
			assertTrue(d + " m: " + h, h > 0 && h < last);
			last = h;
		}
		// the tile's first and last samples, where no neighbour lies beyond the edge
		assertEquals(th.getHeightI(0, Theight.DEMDIM - 1), th.getHeight4(0, 0, Theight.DEMDIM - 1));
		assertEquals(th.getHeightI(Theight.DEMDIM - 1, 0), th.getHeight4(0, Theight.DEMDIM - 1, 0));
	}
}
