/*
 * Runs the 3D frame loop: it loads an M3G world, keeps the camera projection in step with the
 * canvas size, draws the world and then a pixel-space sprite overlay, and paces frames.
 * m_sizeChanged is set by xCameraFovZminZmax and by the canvas, and the next xRender consumes it.
 * xWait computes the frame time xTsec, which the fades use, and returns false once m_stop is set,
 * which ends every render loop. xCameraLookAt leaves the inverted view matrix in m_m, and xVisible
 * needs it for culling.
 */
package x;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Graphics3D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Object3D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.VertexBuffer;
import altaria.microedition.m3g.World;

public class Xapp extends Xvector implements Runnable {
static final boolean FPS = false;
static final int MSPERFRAME = 16; // 60fps
public static boolean m_applet;
public Xvector m_lx = new Xvector(), m_ly = new Xvector(), m_lz = new Xvector(); // look-at basis vectors
public Xmatrix m_m = new Xmatrix(); // modelview matrix
public float m_camPitch;
public float m_cfovh, m_ctan;
Camera m_spriteCamera;
Transform m_spriteTransform;
float m_cfov = 45, m_czmin = 1;
public float m_czmax = 1000;
public Background m_bkg;
public boolean m_pause;
public boolean m_stop;
public Camera xCamera;
public Xsprites m_sprites;
public Object3D[] m_objects;
public int m_m3gVersion;
Graphics3D m_g3d = Graphics3D.getInstance();
public Xcanvas m_canvas;
public boolean m_sizeChanged = true;
Xquads m_fps;
public int m_fpsFrames, m_fpsElapsed;
long m_t0 = System.currentTimeMillis();

/**
 * Heading 0 gives cos 1 and sin 0, matching the values xCameraHeadingSet would compute, so
 * xVisible2d works before any heading is set.
 */
public Xapp() {
    m_camHeading = 0;
    m_camCos = 1;
    m_camSin = 0;
}

public void xBackgroundColor(int argb) {
    if (m_bkg == null) {
        m_bkg = new Background();
    }
    m_bkg.setColor(argb);
}

/**
 * The new values only reach the camera on the next xRender, because the projection is rebuilt only
 * while m_sizeChanged is true.
 */
public void xCameraFovZminZmax(float fov, float zmin, float zmax) {
    m_cfov = fov;
    m_czmin = zmin;
    m_czmax = zmax;
    m_sizeChanged = true;
}

/**
 * Wraps the angle into [-180, 180], for example 370 becomes 10. Sine and cosine are recomputed
 * only when the wrapped angle differs from the stored one.
 */
public void xCameraHeadingSet(float heading) {
    while (heading < -180) {
        heading += 360;
    }
    while (heading > 180) {
        heading -= 360;
    }
    if (heading != m_camHeading) {
        m_camHeading = heading;
        m_camSin = xSin(heading);
        m_camCos = xCos(heading);
    }
}

/**
 * Z is the world up axis, and the eye is this object's own inherited x, y, z.
 */
public void xCameraLookAt(float x, float y, float z) { // orients the camera towards x, y, z
    Xmatrix m = m_m;
    m.setIdentity();
    m_lz.set(x - m_x, y - m_y, z - m_z); // a = target - eye
    m_lz.normalize(); // a normalize
    m_lx.set(0, 0, 1); // up = 0, 0, 1
    m_lx.crossProduct(m_lz, m_lx); // x = a cross up
    m_ly.crossProduct(m_lx, m_lz); // y = x cross a
    m_lz.negate(); // -a
    m.setVector(0, m_lx); // right
    m.setVector(1, m_ly); // up
    m.setVector(2, m_lz);
    // Rows 0 to 2 of columns 0 to 3 hold right, up, backward and the eye position, and row 3 keeps
    // the identity values set above, so the matrix maps camera space to world space.
    m.setVector(3, this); // from
    m.set();
    xCamera.setTransform(m.m_t);
    // After the camera has been given its transform, m_m is inverted to map world space to eye
    // space, which xVisible relies on.
    m.m_t.invertFast();
}

public void xExit() {
    m_stop = true;
}

/**
 * Alpha rises by twice the frame time each frame, so the fade takes about half a second. Because
 * xTsec is clamped to 0.125, it always spans at least four frames. It stops early when xRender
 * reports a stop.
 */
public void xFadeIn(Node node) {
    float a = 0;
    do {
        a += xTsec * 2;
        if (a > 1) {
            a = 1;
        }
        node.setAlphaFactor(a);
    } while (xRender() && a < 1);
}

public void xFadeOut(Node node) {
    float a = 1;
    do {
        a -= xTsec * 2;
        if (a < 0) {
            a = 0;
        }
        node.setAlphaFactor(a);
    } while (xRender() && a > 0);
}

/**
 * On an IOException the current world and camera stay unchanged. Otherwise the first loaded object
 * must be a World.
 */
public void xLoad(String filename) {
    Object3D[] k;
    try {
        k = m_objects = Loader.load(filename);
    } catch (IOException e) {
        xTrace("xLoad error");
        return;
    }
    xWorld = (World) k[0];
    xCamera = xWorld.getActiveCamera();
}

/**
 * Halves every short vertex coordinate and doubles the scale, so positions keep their size while
 * losing the low bit. For example, 7 becomes 3, which scales back to 6.
 */
public void xMeshFix(Mesh mesh) {
    VertexBuffer vb = mesh.m_vb;
    short[] a = vb.m_verts.m_short;
    if (a != null) {
        for (int i = a.length - 1; i >= 0; i--) {
            a[i] >>= 1;
        }
        vb.m_vscale *= 2;
    }
}

/**
 * Returns true only when record 1 is exactly a.length bytes long. A shorter record returns false,
 * and a longer one makes getRecord throw ArrayIndexOutOfBoundsException, which is caught and also
 * gives false. The store is never created here.
 */
public boolean xPrefsRead(String prefs, byte[] a) {
    boolean ok = false;
    RecordStore rs = null;
    try {
        rs = RecordStore.openRecordStore(prefs, false);
        int n = rs.getRecord(1, a, 0);
        if (n == a.length) {
            ok = true;
        }
    } catch (RecordStoreException | ArrayIndexOutOfBoundsException e) {
    } finally {
        if (rs != null) {
            rs.closeRecordStore();
        }
    }
    return ok;
}

/**
 * The store is created on demand. The first write adds a record, which becomes record 1, and later
 * writes overwrite record 1.
 */
public boolean xPrefsWrite(String prefs, byte[] a) {
    RecordStore rs = null;
    try {
        rs = RecordStore.openRecordStore(prefs, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(a, 0, a.length);
        } else {
            rs.setRecord(1, a, 0, a.length);
        }
        return true;
    } catch (RecordStoreException e) {
        return false;
    } finally {
        if (rs != null) {
            rs.closeRecordStore();
        }
    }
}

public boolean xRender() {
    float zToPixel, aspect;
    if (m_sizeChanged) {
        for (;;) { // wait until the canvas has a size
            xScreenWidth = m_canvas.getWidth();
            xScreenHeight = m_canvas.getHeight();
            if (xScreenWidth != 0 && xScreenHeight != 0) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        // A fixed design size xScreenW by xScreenH is used only when it fits the canvas. It is
        // then centred, the border is cleared to black, and the design size becomes the render
        // size.
        if (xScreenW == 0 || xScreenW > xScreenWidth || xScreenH > xScreenHeight) {
            xScreenX = xScreenY = 0;
        } else {
            xScreenX = (xScreenWidth - xScreenW) >> 1;
            xScreenY = (xScreenHeight - xScreenH) >> 1;
            Graphics g = m_canvas.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, xScreenWidth, xScreenHeight);
            xScreenWidth = xScreenW;
            xScreenHeight = xScreenH;
        }
        // m_cfov is the vertical field in landscape and the horizontal field in portrait. Either
        // way m_ctan is the tangent of half the horizontal angle. For example, at 240x320 with fov
        // 45, ftan is about 0.414 and the vertical fov becomes 2*atan(160*0.414/120), about 57.8
        // degrees.
        float fov = m_cfov, ftan = xTan(fov * 0.5f);
        float width = xScreenWidth >> 1, height = xScreenHeight >> 1;
        if (xScreenWidth >= xScreenHeight) { // horizontal
            m_cfovh = xAtan2(width, height / ftan);
            m_ctan = xTan(m_cfovh);
        } else {
            m_cfovh = fov;
            fov = 2 * xAtan2(height, width / ftan); // vertical
            m_ctan = ftan;
        }
        aspect = width / height;
        Camera camera = xCamera;
        // Without a camera the flag stays set, so this block runs again every frame until a world
        // with a camera is loaded.
        if (camera != null) {
            camera.setPerspective(fov, aspect, m_czmin, m_czmax);
            Xevent.xEventAdd(KEY_RESIZE, true, 0, 0, 0, 0);
            m_sizeChanged = false;
        }
        if (m_sprites != null) {
            if (m_spriteCamera == null) {
                m_spriteCamera = new Camera();
                m_spriteTransform = new Transform();
            }
            // zToPixel is the distance at which one world unit covers one pixel, about 290 for a
            // half-width of 120 and m_ctan 0.414. The translation puts sprite pixel coordinates on
            // that plane with the origin at the viewport corner, and the far plane lies 20 units
            // beyond it.
            zToPixel = width / m_ctan;
            m_spriteCamera.setPerspective
                    (fov, aspect, 1, zToPixel + 20);
            m_spriteTransform.setIdentity();
            m_spriteTransform.postTranslate
                    (-width, -height, -zToPixel);
        }
    }
    int hints = 0;
    // A nonzero hint is passed only when the canvas found an M3G version other than 1.0.
    if (m_m3gVersion > 100) {
        hints = 1;
    }
    m_g3d.bindTarget(m_canvas.getGraphics(), true, hints);
    if (xScreenW != 0) {
        m_g3d.setViewport(xScreenX, xScreenY, xScreenWidth, xScreenHeight);
    }
    // When no world is drawn, the screen is only cleared, using the background from
    // xBackgroundColor.
    if (xWorld == null || !xWorld.isRenderingEnabled()) {
        m_g3d.clear(m_bkg);
    } else {
        m_g3d.render(xWorld);
    }
    if (m_sprites != null) {
        m_g3d.setCamera(m_spriteCamera, null);
        m_g3d.render(m_sprites.m_group, m_spriteTransform);
    }
    m_g3d.releaseTarget();
    m_canvas.flushGraphics();
    boolean b = xWait(MSPERFRAME);
    // Frames longer than a second are left out of the FPS totals.
    if (xTms < 1000) {
        m_fpsFrames++;
        m_fpsElapsed += xTms;
    }
    return b;
}

public void xPrefsSave(boolean init) {
}

public void run() {
}

/**
 * Tests a sphere against the view frustum, using the eye-space matrix from xCameraLookAt. It
 * returns false only when the sphere lies wholly in front of the near plane, beside the left or
 * right plane, or past the far plane. Y is never tested. For example, with m_ctan 1, a centre at
 * eye (15, 0, -10) and r 2 gives 13 > 12, so it is culled.
 */
public boolean xVisible
        (float x, float y, float z, float r) {
    float f[] = m_m.transform(x, y, z);
    x = f[0];
    y = f[1];
    z = -f[2]; // frustum culling
    float zr = z + r; // conservative culling, not accurate!
    if (zr < m_czmin) {
        return false; // back/near plane
    }
    if (x < 0) {
        x = -x;
    }
    if (x - r > m_ctan * zr) {
        return false; // left/right planes
    }
    if (z - r > m_czmax) {
        return false; // far plane
    }
    return true;
}

/**
 * A flat version that ignores height: with heading 0, y is the forward distance and x the lateral
 * one. For example, a point 10 ahead and 12 aside with r 1 gives 11 > 11 false, so it is visible
 * when m_ctan is 1.
 */
public boolean xVisible2d(float x, float y, float r) {
    x -= m_x; // frustum culling in 2d
    y -= m_y;
    float f = m_camCos * x + m_camSin * y;
    float t = -m_camSin * x + m_camCos * y + r;
    if (t < m_czmin) {
        return false;
    }
    if (f < 0) {
        f = -f;
    }
    if (f - r > m_ctan * t) {
        return false;
    }
    return true;
}

@SuppressWarnings(value = {"PointlessBooleanExpression", "BooleanConstantIsAlwaysTrue"})
public boolean xWait(int ms) {
    // While paused it polls every 100 ms, then resets m_t0 so the paused time does not count as
    // one long frame.
    if (m_pause) { // multi-tasking
        while (m_pause) {
            m_sys.xWait(100);
        }
        m_t0 = m_sys.xTimeMs();
    }
    long t1 = m_sys.xTimeMs();
    xTms = (int) (t1 - m_t0); // ms since last frame
    int dt = ms - xTms;
    if (dt > 0 && !m_stop) {
        m_sys.xWait(dt); // not enough time elapsed, give cpu time back to OS
        t1 = m_sys.xTimeMs();
        xTms = (int) (t1 - m_t0);
    } else {
        Thread.yield();
    }
    m_t0 = t1;
    xTsec = xTms * 0.001f;
    // The step is capped at 8/64 s, or 125 ms, so a slow frame cannot move animation far in one
    // step.
    if (xTsec > 8 * 0.015625f) { // clamp the frame time
        xTsec = 8 * 0.015625f;
    }
    return !m_stop;
}
}
