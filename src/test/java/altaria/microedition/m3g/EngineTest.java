/*
 * JUnit tests that build engine objects directly, or load them from hand-made M3G bytes, and check
 * the numbers that come out. The loader tests replace X.m_sys with a proxy whose xResOpen returns
 * the built bytes and whose other calls return null, so no device is needed. The byte builders
 * write each object as a type byte, a length patched in after its data, then the data. They then
 * wrap all objects in one section behind the file identifier.
 */
package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import x.X;
import x.Xsys;

/** The rules the engine's jobs rest on: matrices, strips, the loader and skinning. */
public class EngineTest {
	/**
	 * Treats (x, y, z) as a point with w = 1 and compares only the first three results.
	 */
	static void assertPoint(Transform t, float x, float y, float z, float... want) {
		float[] v = { x, y, z, 1 };
		t.transform(v);
		assertArrayEquals(want, java.util.Arrays.copyOf(v, 3), 1e-5f);
	}

	@Test
	public void transformComposesAndInverts() {
		Transform t = new Transform();
		t.postTranslate(1, 2, 3);
		t.postRotate(90, 0, 0, 1);
		t.postScale(2, 2, 2);
		// scale, then a quarter turn about z, then the translation
		assertArrayEquals(new float[] { 0, -2, 0, 1, 2, 0, 0, 2, 0, 0, 2, 3, 0, 0, 0, 1 }, t.m, 1e-6f);
		Transform inverse = new Transform();
		inverse.set(t);
		inverse.invert();
		// The composite maps (1, 0, 0) to (1, 4, 3): the scale gives (2, 0, 0), the turn (0, 2,
		// 0), the translation (1, 4, 3). The inverse must take (1, 4, 3) back.
		assertPoint(inverse, 1, 4, 3, 1, 0, 0);
		// The inverse times the original must give the identity.
		inverse.postMultiply(t);
		assertArrayEquals(new Transform().m, inverse.m, 1e-6f);

		// A rotation plus translation with no scale, the case invertFast covers, is checked
		// against the general inverse.
		Transform rigid = new Transform(), fast = new Transform();
		rigid.postTranslate(5, -1, 2);
		rigid.postRotate(30, 1, 1, 0);
		fast.set(rigid);
		fast.invertFast();
		rigid.invert();
		assertArrayEquals(rigid.m, fast.m, 1e-5f);
	}

	@Test
	public void compositeIsTranslationRotationScaleMatrix() {
		Node n = new Node();
		Transform m = new Transform();
		m.postTranslate(0, 1, 0);
		n.setTransform(m);
		m.postTranslate(9, 9, 9); // handed over by copy
		n.setScale(2, 1, 1);
		n.setOrientationQuat(0, 0, 2, 2); // unnormalised: a quarter turn about z
		n.setTranslation(1, 0, 0);
		Transform t = new Transform();
		n.getCompositeTransform(t);
		// T·R·S·M on (1, 0, 0): M gives (1, 1, 0), S gives (2, 1, 0), the turn gives (−1, 2, 0)
		// and T gives (0, 2, 0). The (9, 9, 9) added to m afterwards does not appear.
		assertPoint(t, 1, 0, 0, 0, 2, 0);
		Transform parent = new Transform();
		parent.postTranslate(0, 0, 5);
		// catCompositeTransform appends to the parent, so the parent's z shift of 5 is added on
		// top.
		n.catCompositeTransform(parent);
		assertPoint(parent, 1, 0, 0, 0, 2, 5);
	}

	@Test
	public void stripsStayStripOrBecomeList() {
		TriangleStripArray one = new TriangleStripArray(new int[] { 0, 1, 2, 3 }, new int[] { 4 });
		// A single strip keeps its indices as given.
		assertFalse(one.m_triangles);
		assertArrayEquals(new short[] { 0, 1, 2, 3 }, one.m_short);
		TriangleStripArray two = new TriangleStripArray(new int[] { 0, 1, 2, 3, 7, 8, 9 }, new int[] { 4, 3 });
		assertTrue(two.m_triangles);
		// Strip 0, 1, 2, 3 gives 0, 1, 2 and then the flipped 2, 1, 3. Strip 7, 8, 9 gives one
		// triangle.
		assertArrayEquals(new short[] { 0, 1, 2, 2, 1, 3, 7, 8, 9 }, two.m_short);
		TriangleStripArray implicit = new TriangleStripArray();
		// Without indices, two strips of 3 starting at 10 use 10 to 15, and each makes one
		// triangle, so the list is the plain run.
		implicit.create((short) 10, null, new int[] { 3, 3 });
		assertArrayEquals(new short[] { 10, 11, 12, 13, 14, 15 }, implicit.m_short);
	}

	/** A file in the M3G layout the Loader reads: a world holding a camera and a mesh. */
	static byte[] worldFile() {
		ByteBuffer b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
		int[] ends = new int[1];
		// Fields shared by objects 2, 7 and 8, written at the start of each of them.
		Runnable node = () -> b.putInt(0).putInt(0).putInt(0).put((byte) 0).put((byte) 0).put((byte) 1).put((byte) 1).put((byte) 255).putInt(-1).put((byte) 0);
		object(b, 0, () -> b.put(new byte[] { 1, 0, 0 }).putInt(0).putInt(0).put((byte) 0)); // 1 header
		object(b, 5, () -> { node.run(); b.put((byte) 50).putFloat(60).putFloat(1.5f).putFloat(1).putFloat(100); }); // 2
		object(b, 20, () -> b.putInt(0).putInt(0).putInt(0).put((byte) 2).put((byte) 3).put((byte) 0).putShort((short) 4)
				.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 1).putShort((short) 0).putShort((short) 0)
				.putShort((short) 0).putShort((short) 1).putShort((short) 0).putShort((short) 1).putShort((short) 1).putShort((short) 0)); // 3
		// The .5f here is the value the load test reads back as m_vscale.
		object(b, 21, () -> b.putInt(0).putInt(0).putInt(0).putInt(-1).putInt(3).putFloat(0).putFloat(0).putFloat(0).putFloat(.5f)
				.putInt(0).putInt(0).putInt(0)); // 4
		object(b, 11, () -> b.putInt(0).putInt(0).putInt(0).put((byte) 0).putInt(0).putInt(1).putInt(4)); // 5
		object(b, 3, () -> b.putInt(0).putInt(0).putInt(0).put((byte) 0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0)); // 6
		object(b, 14, () -> { node.run(); b.putInt(4).putInt(1).putInt(5).putInt(6); }); // 7
		object(b, 22, () -> { node.run(); b.putInt(2).putInt(2).putInt(7).putInt(2).putInt(0); }); // 8
		return file(b);
	}

	/** The objects in b as one uncompressed section of a file. */
	static byte[] file(ByteBuffer b) {
		int len = b.position();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The identifier bytes that every file begins with.
		out.writeBytes(new byte[] { (byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10 });
		// Section header: a zero byte, then two little-endian lengths. len + 13 covers this 9-byte
		// header, the len bytes of objects and the 4 trailing bytes.
		ByteBuffer head = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(len + 13).putInt(len);
		out.writeBytes(head.array());
		out.write(b.array(), 0, len);
		// Four trailing zero bytes close the section; they are counted in len + 13.
		out.writeBytes(new byte[4]);
		return out.toByteArray();
	}

	static void object(ByteBuffer b, int type, Runnable data) {
		b.put((byte) type);
		// The length is written as zero first and patched after the data is known. It counts only
		// the data, not the type byte or the length itself. The header object's data is 3 + 4 + 4
		// + 1 = 12 bytes.
		int at = b.position();
		b.putInt(0);
		data.run();
		b.putInt(at, b.position() - at - 4);
	}

	@Test
	public void loaderReadsWorldCameraAndMesh() throws Exception {
		Object3D[] roots = load(worldFile());
		assertEquals(1, roots.length);
		World w = (World) roots[0];
		// The first child and the active camera must be one and the same object.
		assertSame(w.getChild(0), w.getActiveCamera());
		assertEquals(60, w.getActiveCamera().m_fovy, 0);
		Mesh mesh = (Mesh) w.getChild(1);
		assertArrayEquals(new short[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0 }, mesh.m_vb.m_verts.m_short);
		assertEquals(.5f, mesh.m_vb.m_vscale, 0);
		assertArrayEquals(new short[] { 0, 1, 2, 3 }, mesh.getIndexBuffer(0).m_short);
	}

	static Object3D[] load(byte[] file) throws Exception {
		// Replaces the global for all later code in this JVM; it is not restored afterwards.
		X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] { Xsys.class },
				(proxy, method, args) -> method.getName().equals("xResOpen") ? new ByteArrayInputStream(file) : null);
		return Loader.load("objects.m3g");
	}

	@SuppressWarnings("unchecked")
	static <T> T root(Object3D[] roots, Class<T> type) {
		for (Object3D o : roots)
			if (type.isInstance(o)) return (T) o;
		return null;
	}

	@Test
	public void loaderKeepsEveryFieldAndReference() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(10000).order(ByteOrder.LITTLE_ENDIAN);
		Runnable object3d = () -> b.putInt(0).putInt(0).putInt(0);
		object(b, 0, () -> b.put(new byte[] { 1, 0, 0 }).putInt(0).putInt(0).put((byte) 0)); // 1 header
		// Fills ids 2 to 251 with one-byte objects, so the track at 253 refers to the keyframes at
		// 252.
		for (int i = 2; i < 252; i++) object(b, 13, () -> b.put((byte) 0)); // materials, not kept
		object(b, 19, () -> { object3d.run(); b.put((byte) 176).put((byte) 192).put((byte) 2).putInt(1000).putInt(0).putInt(1)
				.putInt(3).putInt(2).putFloat(-1).putFloat(0).putFloat(0).putFloat(2).putFloat(2).putFloat(2)
				.putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
				.putInt(1000).putShort((short) 65535).putShort((short) 32768).putShort((short) 0); }); // 252
		object(b, 2, () -> { object3d.run(); b.putInt(252).putInt(0).putInt(AnimationTrack.TRANSLATION); }); // 253
		object(b, 17, () -> { object3d.run(); b.put((byte) 0).put((byte) 0).putInt(0).put(new byte[] { 1, 2, 3 })
				.put((byte) 228).put((byte) 240).put((byte) 240).put((byte) 209).put((byte) 209); }); // 254
		object(b, 12, () -> { object3d.run(); b.put((byte) 0).put((byte) 0).put((byte) 1).put((byte) 1).put((byte) 255).putInt(-1)
				.put((byte) 0).putFloat(1).putFloat(0).putFloat(0).put(new byte[] { (byte) 255, 0, 0 }).put((byte) 130)
				.putFloat(1).putFloat(45).putFloat(0); }); // 255
		object(b, 20, () -> { object3d.run(); b.put((byte) 2).put((byte) 3).put((byte) 1).putShort((short) 2)
				.putShort((short) 5).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0); }); // 256
		Object3D[] roots = load(file(b));

		AnimationTrack track = root(roots, AnimationTrack.class);
		// With bias −1, 0, 0 and scale 2, 2, 2, the shorts 65535, 32768 and 0 give −1 + 2·1 = 1,
		// 2·32768/65535 ≈ 1, and 0. The all-zero key gives −1, 0, 0.
		assertArrayEquals("bias plus scale times the 16-bit fraction", new float[] { 0, -1, 0, 0, 1000, 1, 1, 0 },
				track.m_keyframe.m_v, 1e-4f);
		Texture2D texture = root(roots, Texture2D.class);
		assertEquals(Texture2D.WRAP_CLAMP, texture.m_wrapT);
		assertEquals(Texture2D.FILTER_LINEAR, texture.m_levelFilter);
		Light light = root(roots, Light.class);
		assertEquals(Light.OMNI, light.m_mode);
		// The colour bytes 255, 0, 0 come back as the floats 1, 0, 0, with alpha 1.
		assertArrayEquals(new float[] { 1, 0, 0, 1 }, light.m_color, 0);
		assertEquals("the first delta is the first value", 5, root(roots, VertexArray.class).m_short[0]);
	}

	@Test
	public void findSearchesTheWholeTreeAndMaterialTakesEveryTarget() {
		Group world = new Group(), inner = new Group();
		Mesh deep = new Mesh();
		deep.setUserID(59);
		world.setUserID(1);
		inner.addChild(deep);
		world.addChild(new Group());
		world.addChild(inner);
		// find reaches deep, a grandchild under inner, and the next assertion shows that the root
		// itself also matches.
		assertSame(deep, world.find(59));
		assertSame(world, world.find(1));

		Material m = new Material();
		// 0x80FF0000 has alpha 0x80 and red 0xFF. Red comes back as 1 and alpha as 128/255 in slot
		// 3, and both AMBIENT and DIFFUSE take the colour.
		m.setColor(Material.AMBIENT | Material.DIFFUSE, 0x80FF0000);
		assertArrayEquals(new float[] { 1, 0, 0, 128 / 255f }, m.m_ambient, 0);
		assertArrayEquals(m.m_ambient, m.m_diffuse, 0);
	}

	@Test
	public void skinnedVertexFollowsItsAnimatedBone() {
		Group root = new Group(), bone = new Group();
		bone.setTranslation(0, 0, 1);
		root.addChild(bone);
		KeyframeSequence keys = new KeyframeSequence(2, 4, 176);
		// Two keys, each laid out as time then x, y, z, w: (0, 0, 0, 1) at time 0, and (√½, 0, 0,
		// √½), a quarter turn about x, at time 1000.
		keys.m_v = new float[] { 0, 0, 0, 0, 1, 1000, (float) Math.sqrt(.5), 0, 0, (float) Math.sqrt(.5) };
		AnimationTrack track = new AnimationTrack();
		track.m_keyframe = keys;
		track.m_propertyId = AnimationTrack.ORIENTATION;
		bone.addAnimationTrack(track);

		VertexArray va = new VertexArray(2, 3, 2);
		// Vertex 0 is at (0, 1, 1) and vertex 1 at (0, 1, 0).
		va.set(0, 2, new short[] { 0, 1, 1, 0, 1, 0 });
		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(va, 1, new float[3]);
		SkinnedMesh sm = new SkinnedMesh();
		sm.create(vb, new IndexBuffer[] { new TriangleStripArray(new int[] { 0, 1, 1 }, new int[] { 3 }) }, new Appearance[1]);
		sm.m_skeleton = root;
		root.render(root.cat(null), 1); // bind pose, as the Loader binds it
		root.skeletonize();
		// Vertex 0 follows the bone with weight 1, and vertex 1 follows the root.
		sm.addTransform(bone, 1, 0, 1);
		sm.addTransform(root, 1, 1, 1);

		sm.animate(1000); // a quarter turn about x at the bone
		float[] p = new float[6];
		va.m_float.get(0, p);
		// Vertex 0 goes through the inverse bind (0, 0, −1) to (0, 1, 0), the turn about x to (0,
		// 0, 1), then the bone offset to (0, 0, 2). Vertex 1, on the unmoved root, stays at (0, 1,
		// 0).
		assertArrayEquals(new float[] { 0, 0, 2, 0, 1, 0 }, p, 1e-5f);
		// bones() sets m_update, so the new positions are uploaded again.
		assertTrue(va.m_update);
	}
}
