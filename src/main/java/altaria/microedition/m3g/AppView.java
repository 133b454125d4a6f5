/*
 * Hosts a midlet-style game on an Android SurfaceView and implements the Xsys services it calls:
 * input, rendering, audio, resources, files and images. Touch, trackball, scroll and key input
 * become Xevent events, with touch coordinates scaled to the canvas size chosen in surfaceChanged.
 * Each frame runs xRenderBegin, then any of xRenderClear, xRenderCamera and xRenderMesh, then
 * xRenderEnd; the draw calls do nothing unless xRenderBegin set m_paint. xRenderBegin also
 * rebuilds the EGL display, context and surface on demand, driven by the m_glInit and
 * m_glInitSurface flags that surface callbacks and EGL errors clear. Buffers and textures record
 * the EGL generation they were uploaded in, so a rebuilt context re-uploads them on next use.
 */
package altaria.microedition.m3g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import static x.X.KEY_A;
import static x.X.KEY_B;
import static x.X.KEY_BACK;
import static x.X.KEY_DOWN;
import static x.X.KEY_LEFT;
import static x.X.KEY_RIGHT;
import static x.X.KEY_TOUCH;
import static x.X.KEY_UP;

import x.Xcanvas;
import x.Xevent;
import x.Xmesh;
import x.Xmidlet;
import x.Xsound;
import x.Xsys;

public class AppView extends SurfaceView implements Xsys, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener
{
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed under the view's lock; null makes
     * xRenderBegin skip the frame.
     */
    SurfaceHolder m_surfaceHolder;
    Activity m_activity;
    Xmidlet m_midlet;

    /**
     * m_paint is true only between an xRenderBegin that passed its checks and the matching
     * xRenderEnd. Clearing m_glInit forces a full EGL rebuild on the next frame; clearing
     * m_glInitSurface forces only a new window surface.
     */
    volatile boolean m_glInit, m_glInitSurface, m_paint, m_focus, m_pause;
    public boolean m_ads;
    /**
     * m_width and m_height are the surface size in real pixels; m_scale is the ratio from real
     * pixels to canvas pixels, at most 1.
     */
    int m_width, m_height;
    float m_scale;
    /**
     * m_dragx and m_dragy hold the last touch point in canvas pixels, for drag deltas. m_glGen
     * counts EGL contexts created so far; a resource whose m_init differs from it has no valid GL
     * name in the live context.
     */
    int m_dragx, m_dragy, m_glGen;

    /**
     * Used by xRenderMesh when an Appearance has no compositing or polygon mode; m_t is a scratch
     * matrix reused for each mesh's model-view load.
     */
    CompositingMode m_cmDefault;
    PolygonMode m_pmDefault;
    Transform m_t;

    static final boolean FLOAT_NORMALS = false;
    static final boolean MIPMAPGL = false;
    static final boolean SPOOL = false;
    static final float[] m_lightDir =
    { 0, -1, 0, 0 };

    static final boolean DEPTH = true;

    EGL10 mEgl;
    EGLDisplay mEglDisplay;
    EGLSurface mEglSurface;
    EGLConfig mEglConfig;
    EGLContext mEglContext;
    GL10 m_gl;

    BitmapFactory.Options m_options;

    /**
     * The context must be an Activity, or the cast throws. This constructor does not call init, so
     * init must be called before the view is used.
     */
    public AppView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_activity = (Activity) context;
    }

    public AppView(Context context, Xmidlet midlet)
    {
        super(context);
        m_activity = (Activity) context;
        init(midlet);
    }

    /**
     * Registers this view as the global Xsys and subscribes to its own surface callbacks, so
     * surface events begin reaching surfaceCreated, surfaceChanged and surfaceDestroyed.
     */
    public void init(Xmidlet midlet)
    {
        m_midlet = midlet;
        x.X.m_sys = this;
        Xevent.init();
        setFocusable(true);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

        m_cmDefault = new CompositingMode();
        m_pmDefault = new PolygonMode();
        m_t = new Transform();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        // Converts from real pixels to canvas pixels; with m_scale 0.5, a touch at (800, 1200) is
        // reported at (400, 600).
        int x = (int) (me.getX() * m_scale);
        int y = (int) (me.getY() * m_scale);
        int dx, dy;

        // touch screen press / drag
        switch (me.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            m_dragx = x;
            m_dragy = y;
            Xevent.xEventAdd(KEY_TOUCH, true, x, y, 0, 0);
            break;
        case MotionEvent.ACTION_MOVE:
            dx = x - m_dragx;
            dy = y - m_dragy;
            m_dragx = x;
            m_dragy = y;
            // The vertical delta is negated so an upward drag gives a positive value; a move from
            // y 300 to y 290 reports dy 10.
            Xevent.xEventAdd(KEY_TOUCH, true, x, y, dx, -dy);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            Xevent.xEventAdd(KEY_TOUCH, false, x, y, 0, 0);
            break;
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent me)
    {
        // trackball press acts as fire key, movement as pointer motion (0)
        switch (me.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            Xevent.xEventAdd(KEY_A, true, 0, 0, 0, 0);
            break;
        case MotionEvent.ACTION_MOVE:
            // Trackball motion is reported with key code 0 and a delta scaled by 6, with y negated
            // as for touch drags.
            Xevent.xEventAdd(0, false, 0, 0, (int) (me.getX() * 6), (int) (me.getY() * -6));
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            Xevent.xEventAdd(KEY_A, false, 0, 0, 0, 0);
            break;
        }
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent me)
    {
        if (me.getAction() == MotionEvent.ACTION_SCROLL)
        {
            // The scroll amount goes in the vertical delta slot, scaled by 4, under key code 0.
            Xevent.xEventAdd(0, false, 0, 0, 0, (int) (me.getAxisValue(MotionEvent.AXIS_VSCROLL) * 4));
            return true;
        }
        return super.onGenericMotionEvent(me);
    }

    /**
     * Maps navigation keys to the shared key codes; any other key yields its Unicode character,
     * with the char cast keeping only the low 16 bits, or 0 when the key has no character.
     */
    private int keyMap(int keyCode, KeyEvent ke)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            return KEY_BACK;
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_ESCAPE:
            return KEY_B;
        case KeyEvent.KEYCODE_DPAD_UP:
            return KEY_UP;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return KEY_DOWN;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return KEY_LEFT;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return KEY_RIGHT;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            return KEY_A;
        }
        return (char) ke.getUnicodeChar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ke)
    {
        keyCode = keyMap(keyCode, ke);
        // A key code of 0 is left unhandled, so the platform still gets keys with no mapping, such
        // as volume keys.
        if (0 == keyCode)
            return false;
        Xevent.xEventAdd(keyCode, true, 0, 0, 0, 0);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent ke)
    {
        keyCode = keyMap(keyCode, ke);
        if (0 == keyCode)
            return false;
        Xevent.xEventAdd(keyCode, false, 0, 0, 0, 0);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Read by xRenderBegin, which draws nothing while the window lacks focus.
        m_focus = hasFocus;
    }

    /**
     * true pauses the midlet and false resumes it through startApp; m_pause is not changed here.
     */
    public void pause(boolean pause)
    {
        if (pause)
            m_midlet.pauseApp();
        else
            m_midlet.startApp();
    }

    public void start()
    {
        m_midlet.startApp();
    }

    public void stop()
    {
        m_midlet.destroyApp(true);
    }

    //--------------------------------------------------------------------------//

    // ###################################################################
    //
    // EGL section
    //

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Xcanvas c = m_midlet.m_canvas;

        // Canvas scale is 1.5 divided by screen density, capped at 1. Density 3.0 gives 0.5, so a
        // 1080x1920 surface becomes a 540x960 canvas; density 1.0 gives 1.5, capped to 1, so the
        // canvas keeps the surface size.
        float res = getResources().getDisplayMetrics().density;
        // A density of 0 is treated as 1, which avoids dividing by zero.
        if (res == 0)
            res = 1;
        float scale = 1.5f / res;
        if (scale > 1)
            scale = 1;
        m_scale = scale;

        m_width = width;
        m_height = height;

        width = (int) (width * scale);
        height = (int) (height * scale);

        c.m_width = width;
        c.m_height = height;
        c.sizeChanged(width, height);

        // The next xRenderBegin recreates the window surface and sets the viewport to the new
        // real-pixel size.
        m_glInitSurface = false;
        // When either canvas side is 240 or less, the whole EGL context is rebuilt too, not only
        // the surface.
        if (width <= 240 || height <= 240)
        {
            m_glInit = false;
        }
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        // A new surface always gets a full EGL rebuild on the next frame.
        m_glInit = false;
        m_surfaceHolder = holder;
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Blocks until the frame in progress ends with xRenderEnd, so the surface is not released
        // while EGL is still drawing to it; holding the lock keeps xRenderBegin from starting one.
        synchronized (this)
        {
            while (m_paint)
                SystemClock.sleep(10);
            m_surfaceHolder = null;
            m_glInit = false;
        }
    }

    /**
     * Releases EGL in dependency order: unbind the context, destroy the surface, destroy the
     * context, then terminate the display. Each step is skipped when its handle is null, so this
     * can run before the first glStart, as xRenderBegin does.
     */
    void glFinish()
    {
        if (mEglSurface != null)
        {
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = null;
        }
        if (mEglContext != null)
        {
            mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = null;
        }
        if (mEglDisplay != null)
        {
            mEgl.eglTerminate(mEglDisplay);
            mEglDisplay = null;
        }

        m_glInit = false;
    }

    /**
     * Reads the last EGL error; a lost context or bad surface clears m_glInit so the next
     * xRenderBegin rebuilds everything. Other errors are ignored.
     */
    private void glErrCheck()
    {
        switch (mEgl.eglGetError())
        {
        case EGL10.EGL_SUCCESS:
            break;
        case EGL11.EGL_CONTEXT_LOST:
        case EGL10.EGL_BAD_CURRENT_SURFACE:
            m_glInit = false;
            break;
        default:
            break;
        }
    }

    /**
     * Requires glStart to have set the display, config and context, and m_surfaceHolder to be
     * non-null. Any previous window surface is unbound and destroyed before the new one is made
     * current.
     */
    void glInitSurface()
    {
        if (mEglSurface != null)
        {
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = null;
        }

        // create the window surface and attach it to the context
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, m_surfaceHolder, null);
        mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

        // grab a reference to the GL10 inside the context
        GL10 gl10 = m_gl = (GL10) mEglContext.getGL();

        // set the view port according to the context size
        if (m_width != 0)
            gl10.glViewport(0, 0, m_width, m_height);

        // init gl params
        gl10.glDisable(GL10.GL_DITHER);
        gl10.glHint(GL10.GL_FOG_HINT, GL10.GL_FASTEST);
        gl10.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        // The vertex array client state is enabled here once per surface and is never disabled by
        // xRenderMesh, which depends on it.
        gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl10.glDisable(GL10.GL_LIGHTING);
    }

    /**
     * Creates a display, a config and a context but no surface. The config asks for a 16-bit depth
     * buffer and takes the first match. Bumping m_glGen makes every buffer and texture from an
     * older context look stale, so the next use generates new names.
     */
    void glStart()
    {
        mEgl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // We can now initialize EGL for that display
        int[] version = new int[2];
        mEgl.eglInitialize(display, version);
        mEglDisplay = display;
        int[] configAttr =
        { EGL10.EGL_DEPTH_SIZE, DEPTH ? 16 : 0, EGL10.EGL_NONE };
        EGLConfig[] aConfig = new EGLConfig[1];
        int[] numConfig = new int[1];
        mEgl.eglChooseConfig(mEglDisplay, configAttr, aConfig, 1, numConfig);
        mEglConfig = aConfig[0];

        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);

        m_glInitSurface = false;
        m_glGen += 1;
    }

    // ###################################################################
    //
    // OpenGL section
    //

    private int glUploadVertexArray(VertexArray vb)
    {
        if (vb == null)
            return 0;

        int bvbo[] = (int[]) vb.m_impl;

        // A stale generation means the stored name belongs to a destroyed context, so a new name
        // is generated; a current one with m_update set is refilled in place under the same name.
        boolean gen = vb.m_init != m_glGen;
        if (!gen && !vb.m_update)
            return bvbo[0];

        if (bvbo == null)
        {
            bvbo = new int[1];
            vb.m_impl = bvbo;
        }

        GL11 gl = (GL11) m_gl;
        if (gen)
            gl.glGenBuffers(1, bvbo, 0);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bvbo[0]);

        if (vb.m_float != null)
        {
            FloatBuffer fb = vb.m_float;
            fb.position(0);
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, fb.limit() << 2, fb, GL11.GL_STATIC_DRAW);
        }
        else if (vb.m_sb != null)
        {
            ShortBuffer sb = vb.m_sb;
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, sb.limit() << 1, sb, GL11.GL_STATIC_DRAW);
        }
        else
        {
            byte b[] = vb.m_byte;
            ByteBuffer bb = ByteBuffer.wrap(b);
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, b.length, bb, GL11.GL_STATIC_DRAW);
        }

        vb.m_init = m_glGen;
        vb.m_update = false;

        return bvbo[0];
    }

    /**
     * Like glUploadVertexArray but expands the signed bytes to floats in range -scale to scale:
     * with scale 2, byte 127 becomes 2.0 and byte -64 about -1.008. Each float takes 4 bytes, so n
     * bytes upload as n << 2.
     */
    private int glVaFloat(VertexArray vb, float scale)
    {
        if (vb == null)
            return 0;

        int bvbo[] = (int[]) vb.m_impl;

        boolean gen = vb.m_init != m_glGen;
        if (!gen && !vb.m_update)
            return bvbo[0];

        if (bvbo == null)
        {
            bvbo = new int[1];
            vb.m_impl = bvbo;
        }

        GL11 gl = (GL11) m_gl;
        if (gen)
            gl.glGenBuffers(1, bvbo, 0);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bvbo[0]);

        byte b[] = vb.m_byte;
        int n = b.length;
        float fb[] = new float[n];
        float mul = scale / 127;
        for (int i = 0; i < n; i++)
            fb[i] = b[i] * mul;
        gl.glBufferData(GL11.GL_ARRAY_BUFFER, n << 2, FloatBuffer.wrap(fb), GL11.GL_STATIC_DRAW);

        vb.m_init = m_glGen;
        vb.m_update = false;

        return bvbo[0];
    }

    /**
     * Uploads the 16-bit indices as an element array buffer, using the same generation and
     * m_update rules as the vertex uploads; 2 bytes per index.
     */
    private int glUploadIndexBuffer(IndexBuffer vb)
    {
        if (vb == null)
            return 0;

        int bvbo[] = (int[]) vb.m_impl;

        boolean gen = vb.m_init != m_glGen;
        if (!gen && !vb.m_update)
            return bvbo[0];

        if (bvbo == null)
        {
            bvbo = new int[1];
            vb.m_impl = bvbo;
        }

        GL11 gl = (GL11) m_gl;
        if (gen)
            gl.glGenBuffers(1, bvbo, 0);
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bvbo[0]);

        ShortBuffer sb = ShortBuffer.wrap(vb.m_short);
        gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, vb.m_short.length << 1, sb, GL11.GL_STATIC_DRAW);

        vb.m_init = m_glGen;
        vb.m_update = false;

        return bvbo[0];
    }

    /**
     * Zeroing the name after deletion makes a second call a no-op.
     */
    private void glFreeBuffer(int[] bvbo)
    {
        if (bvbo == null || bvbo[0] == 0)
            return;
        GL11 gl = (GL11) m_gl;
        gl.glDeleteBuffers(1, bvbo, 0);
        bvbo[0] = 0;
    }

    private void glFreeVa(VertexArray vb)
    {
        if (vb == null)
            return;
        // A name from an older generation belongs to a destroyed context and is not deleted in the
        // live one. m_init 0 never equals a live generation, so the next upload generates a new name.
        if (vb.m_init == m_glGen)
            glFreeBuffer((int[]) vb.m_impl);
        vb.m_init = 0;
    }

    // ###################################################################
    //
    // MediaPlayer section
    //

    SoundPool m_audioPool;

    /**
     * Looks up a raw resource by name; if it is missing, MediaPlayer.create returns null and the
     * following call throws, so any failure returns null. This view is set as the completion
     * listener so onCompletion can report the end of playback.
     */
    public Player xAudioCreate(String loc)
    {
        try
        {
            int id = m_activity.getResources().getIdentifier(loc, "raw", m_activity.getPackageName());
            MediaPlayer mp = MediaPlayer.create(m_activity, id);
            mp.setOnCompletionListener(this);

            Player player = new Player();
            player.m_object = mp;

            return player;
        }
        catch (Throwable t)
        {
        }
        return null;
    }

    /**
     * Errors from start, such as an invalid player state, are ignored.
     */
    public void xAudioStart(Player player)
    {
        MediaPlayer mp = (MediaPlayer) player.m_object;
        try
        {
            mp.start();
        }
        catch (Throwable t)
        {
        }
    }

    public void xAudioStop(Player player)
    {
        MediaPlayer mp = (MediaPlayer) player.m_object;
        mp.stop();
        // A stopped MediaPlayer starts again only once prepared again.
        try
        {
            mp.prepare();
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * After release the MediaPlayer cannot be used again, so the Player must not be passed back to
     * these methods.
     */
    public void xAudioClose(Player player)
    {
        ((MediaPlayer) player.m_object).release();
    }

    public boolean xAudioIsPlaying(Player player)
    {
        return ((MediaPlayer) player.m_object).isPlaying();
    }

    /**
     * Walks the Xsound list for the sound whose Player wraps this MediaPlayer and reports
     * END_OF_MEDIA to it. Only the first match is notified.
     */
    public void onCompletion(MediaPlayer mp)
    {
        for (Xsound sound = Xsound.m_sounds; sound != null; sound = sound.m_next)
        {
            Player p = sound.m_player;
            if (p != null && p.m_object == mp)
            {
                sound.playerUpdate(p, PlayerListener.END_OF_MEDIA, null);
                break;
            }
        }
    }

    /**
     * Skips the frame unless a surface exists, the window has focus and m_pause is false. Only the
     * check and the setting of m_paint hold the lock, so surfaceDestroyed waits for the whole
     * frame, while EGL setup runs outside it.
     */
    @Override
    public void xRenderBegin()
    {
        synchronized (this)
        {
            if (m_surfaceHolder == null || !m_focus || m_pause)
                return;
            m_paint = true;
        }

        if (!m_glInit)
        {
            // Tearing down before glStart drops any leftover display, context and surface from the
            // previous generation.
            glFinish();
            m_glInit = true;
            glStart();
        }

        if (!m_glInitSurface)
        {
            glInitSurface();
            m_glInitSurface = true;
        }
    }

    /**
     * Does nothing when xRenderBegin skipped the frame. A swap error can clear m_glInit, and
     * m_paint is cleared last, which releases surfaceDestroyed.
     */
    @Override
    public void xRenderEnd()
    {
        if (!m_paint)
            return;

        mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
        glErrCheck();

        m_paint = false;
    }

    @Override
    public void xRenderClear(Background b)
    {
        if (!m_paint)
            return;

        GL10 gl = m_gl;

        // glClear honours the depth write mask and xRenderMesh may have left it off, so it is
        // turned on before clearing or the depth buffer would keep old values.
        gl.glDepthMask(true);

        int f = GL10.GL_DEPTH_BUFFER_BIT;

        // The depth buffer is always cleared; color only when the background enables it, with
        // alpha fixed at 1.
        if (b.m_colorClearEnabled)
        {
            f |= GL10.GL_COLOR_BUFFER_BIT;
            gl.glClearColor(b.m_r, b.m_g, b.m_b, 1);
        }

        gl.glClear(f);
    }

    /**
     * Sets only the projection matrix; the model-view matrix is loaded for each mesh in
     * xRenderMesh.
     */
    @Override
    public void xRenderCamera(Camera camera)
    {
        if (!m_paint)
            return;

        GL11 gl = (GL11) m_gl;
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glLoadIdentity();
        float near = camera.m_near;
        GLU.gluPerspective(gl, camera.m_fovy, camera.m_ratio, near, camera.m_far);
    }

    float m_trackx, m_tracky;

    // binds the texture, uploading it (with optional mipmaps) when new or changed
    int glTextureId(Texture2D texture)
    {
        GL11 gl = (GL11) m_gl;
        int[] bvbo = (int[]) texture.m_impl;

        boolean gen = texture.m_init != m_glGen;
        if (!gen && !texture.m_update)
        {
            gl.glBindTexture(GL11.GL_TEXTURE_2D, bvbo[0]);
            return bvbo[0];
        }

        if (bvbo == null)
        {
            bvbo = new int[1];
            texture.m_impl = bvbo;
        }

        if (gen)
            gl.glGenTextures(1, bvbo, 0);

        gl.glBindTexture(GL11.GL_TEXTURE_2D, bvbo[0]);

        int sr, tr;
        sr = GL11.GL_CLAMP_TO_EDGE;
        tr = GL11.GL_CLAMP_TO_EDGE;

        int f = GL11.GL_NEAREST;

        // 241: repeat wrapping
        if (texture.m_wrapS == 241)
            sr = GL11.GL_REPEAT;
        if (texture.m_wrapT == 241)
            tr = GL11.GL_REPEAT;

        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, sr);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, tr);

        if (texture.m_imageFilter == Texture2D.FILTER_LINEAR)
            f = GL11.GL_LINEAR;

        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, f);

        boolean mipmap = texture.m_levelFilter != Texture2D.FILTER_BASE_LEVEL;
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : f);

        Bitmap bi = (Bitmap) texture.m_image.m_impl;
        GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bi, 0);

        if (mipmap)
        {
            int l = 1;
            int lw = bi.getWidth() >> 1, lh = bi.getHeight() >> 1;
            Bitmap obi = bi;
            // Halves each side down to 1 until both are 1: a 64x16 texture gets levels 1 to 6 at
            // 32x8, 16x4, 8x2, 4x1, 2x1 and 1x1.
            while (lw > 0 || lh > 0)
            {
                Bitmap nbi = Bitmap.createScaledBitmap(obi, lw > 0 ? lw : 1, lh > 0 ? lh : 1, true);
                GLUtils.texImage2D(GL11.GL_TEXTURE_2D, l, nbi, 0);
                // Level 1 is scaled from the source bitmap, which obi still holds then, so it is
                // kept; each later source is an earlier scaled level and is recycled once the next
                // is built.
                if (l != 1)
                    obi.recycle();
                obi = nbi;
                l++;
                lw = lw >> 1;
                lh = lh >> 1;
            }
            obi.recycle();
        }

        texture.m_init = m_glGen;
        texture.m_update = false;

        return bvbo[0];
    }

    /**
     * Uploads any stale buffers first, then sets texture, compositing, polygon, fog and matrix
     * state before drawing. The index buffer is drawn as triangles or a triangle strip, using all
     * of its indices.
     */
    @Override
    public void xRenderMesh(VertexBuffer mesh, IndexBuffer ib, Appearance a, Transform transform)
    {
        if (!m_paint)
            return;

        int f;
        int fi;

        GL11 gl = (GL11) m_gl;

        Texture2D tex = a.m_texture;
        VertexArray va = mesh.m_verts;

        int meshVertex = glUploadVertexArray(va);
        int texVertex = tex == null ? 0 : glUploadVertexArray(mesh.m_tcoords);
        int meshColor = glUploadVertexArray(mesh.m_colors);
        int meshIndex = glUploadIndexBuffer(ib);

        if (tex != null)
        {
            gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

            gl.glEnable(GL11.GL_TEXTURE_2D);
            gl.glActiveTexture(GL11.GL_TEXTURE0);
            glTextureId(tex);

            // The texture matrix applies tbias after tscale, so a coordinate becomes tscale * t +
            // bias; with scale 0.5 and bias 0.25, a short coordinate 2 maps to 1.25.
            gl.glMatrixMode(GL11.GL_TEXTURE);
            gl.glLoadIdentity();

            float b[] = mesh.m_tbias;
            if (b != null)
                gl.glTranslatef(b[0], b[1], b[2]);

            float scale = mesh.m_tscale;
            if (scale != 1)
                gl.glScalef(scale, scale, 1);

            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVertex);
            gl.glTexCoordPointer(2, GL11.GL_SHORT, 0, 0);
        }
        else
        {
            gl.glDisable(GL11.GL_TEXTURE_2D);
            gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        }

        CompositingMode cm = a.m_cm;
        if (cm == null)
            cm = m_cmDefault;

        // A threshold of 0 turns the test off; otherwise only fragments with alpha above it are
        // drawn.
        if (cm.alphaThreshold != 0)
        {
            gl.glEnable(GL11.GL_ALPHA_TEST);
            gl.glAlphaFunc(GL11.GL_GREATER, cm.alphaThreshold);
        }
        else
        {
            gl.glDisable(GL11.GL_ALPHA_TEST);
        }

        if (cm.depthTestEnabled)
            gl.glEnable(GL11.GL_DEPTH_TEST);
        else
            gl.glDisable(GL11.GL_DEPTH_TEST);
        gl.glDepthMask(cm.depthWriteEnabled);

        if (cm.m_blending == CompositingMode.ALPHA)
        {
            gl.glEnable(GL11.GL_BLEND);
            // Source color is taken unscaled, so blended colors must already be multiplied by
            // alpha, as the constant mesh color below is.
            gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        }
        else
        {
            gl.glDisable(GL11.GL_BLEND);
        }

        PolygonMode pm = a.m_pm;
        if (pm == null)
            pm = m_pmDefault;

        // 165: smooth shading
        if (pm.m_shading == 165)
            gl.glShadeModel(GL11.GL_SMOOTH);
        else
            gl.glShadeModel(GL11.GL_FLAT);

        // 160: back face culling
        if (pm.m_culling == 160)
        {
            gl.glFrontFace(GL11.GL_CCW);
            gl.glEnable(GL11.GL_CULL_FACE);
            gl.glCullFace(GL11.GL_BACK);
        }
        else
        {
            gl.glDisable(GL11.GL_CULL_FACE);
        }

        Fog fog = a.m_fog;
        if (fog == null)
        {
            gl.glDisable(GL11.GL_FOG);
        }
        else
        {
            gl.glEnable(GL11.GL_FOG);
            gl.glFogfv(GL11.GL_FOG_COLOR, fog.m_color, 0);

            gl.glFogf(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
            gl.glFogf(GL11.GL_FOG_START, fog.nearDistance);
            gl.glFogf(GL11.GL_FOG_END, fog.farDistance);
        }

        gl.glMatrixMode(GL11.GL_MODELVIEW);
        // glLoadMatrixf reads column-major order, so the matrix from the transform is transposed
        // into m_t first.
        transform.get(m_t.m);
        m_t.transpose();
        gl.glLoadMatrixf(m_t.m, 0);

        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, meshVertex);
        // Short vertex data is scaled then offset in object space, after the model transform: with
        // vscale 0.5 and bias x 1, a vertex x of 4 lands at 3.
        if (va.m_float == null)
        {
            float b[] = mesh.m_vbias;
            if (b != null)
                gl.glTranslatef(b[0], b[1], b[2]);
            float scale = mesh.m_vscale;
            if (scale != 1)
                gl.glScalef(scale, scale, scale);

            gl.glVertexPointer(3, GL11.GL_SHORT, 0, 0);
        }
        else
            gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);

        if (meshColor != 0)
        {
            gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, meshColor);
            gl.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, 0, 0);
        }
        else
        {
            gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
            // With no per-vertex colors, the constant color is premultiplied by alpha to match the
            // blend function: m_r 1 and m_a 0.5 give red 0.5 and alpha 0.5.
            float a2 = mesh.m_a;
            gl.glColor4f(mesh.m_r * a2, mesh.m_g * a2, mesh.m_b * a2, a2);
        }

        gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
        gl.glDisable(GL11.GL_LIGHTING);

        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, meshIndex);
        f = ib.m_triangles ? GL11.GL_TRIANGLES : GL11.GL_TRIANGLE_STRIP;
        fi = ib.m_short.length;
        gl.glDrawElements(f, fi, GL11.GL_UNSIGNED_SHORT, 0);

        // Unbinding both buffers leaves no buffer bound for GL calls made outside this method.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Frees the GL names of a mesh's vertex arrays and index buffer only when they belong to the
     * live generation, then zeroes their generation so any later use uploads afresh.
     */
    @Override
    public void xMeshDelete(Xmesh m)
    {
        VertexBuffer vb = m.m_mesh.m_vb;
        if (vb == null)
            return;

        // When either stored surface side is 240 or less, nothing is freed and the generations
        // stay unchanged.
        if (m_width <= 240 || m_height <= 240)
            return;

        glFreeVa(vb.m_verts);
        glFreeVa(vb.m_tcoords);
        glFreeVa(vb.m_colors);

        IndexBuffer ib = m.m_mesh.m_ib;
        if (ib != null)
        {
            if (ib.m_init == m_glGen)
                glFreeBuffer((int[]) ib.m_impl);
            ib.m_init = 0;
        }
    }

    // ###################################################################
    //
    // Files: resources, open URL
    //

    public InputStream xResOpen(String name)
    {
        if (name.charAt(0) == '/')
            name = name.substring(1);
        int i = name.indexOf('.');
        if (i != -1)
            name = name.substring(0, i);

        Activity p = m_activity;
        Resources r = p.getResources();

        int id = r.getIdentifier(name, "raw", p.getPackageName());
        if (id != 0)
            return r.openRawResource(id);
        return null;
    }

    /**
     * Reads from the app's private file storage with a single read of up to b.length bytes. Any
     * exception, including a missing file, gives false.
     */
    public boolean xFileRead(String path, byte[] b)
    {
        try
        {
            // this opens a file for reading.
            InputStream file = m_activity.openFileInput(path);
            try
            {
                file.read(b, 0, b.length);
            }
            finally
            {
                file.close();
            }
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name; the stream is closed even when the
     * write fails.
     */
    public boolean xFileWrite(String path, byte[] b)
    {
        try
        {
            // this creates/overwrite a file for writing
            OutputStream file = m_activity.openFileOutput(path, Context.MODE_PRIVATE);
            try
            {
                file.write(b, 0, b.length);
            }
            finally
            {
                file.close();
            }
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * Hands the URL to any activity that can view it; startActivity throws if none can.
     */
    public void xShowUrl(String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        m_activity.startActivity(i);
    }

    // Other
    public void xExited()
    {
        glFinish();
        m_activity.finish();
    }

    public long xTimeMs()
    {
        return System.currentTimeMillis();
    }

    public void xAds(boolean on)
    {
    }

    public void xWait(int ms)
    {
        SystemClock.sleep(ms);
    }

    /**
     * Decodes with m_options, records the size, and marks the image RGBA only when the decoded
     * bitmap is ARGB_8888, otherwise RGB. The Bitmap becomes the image's m_impl, which glTextureId
     * later uploads.
     */
    public void xImageDecode(Image2D image, byte[] raw)
    {
        BitmapFactory.Options opt = m_options;
        Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, opt);

        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888)
            image.m_format = Image2D.RGBA;
        else
            image.m_format = Image2D.RGB;
        image.m_width = bitmap.getWidth();
        image.m_height = bitmap.getHeight();
        image.m_impl = bitmap;
    }

    /**
     * Packs the byte data into ARGB ints for a Bitmap: RGB bytes (255, 128, 0) give 0x00FF8000 and
     * use RGB_565.
     */
    public void xImageRgba(Image2D image, byte[] rgba, int width, int height)
    {
        Bitmap bitmap;
        int n = width * height;
        int a[] = new int[n];
        Bitmap.Config config;

        if (image.m_format == Image2D.RGB)
        {
            for (int i = 0, j = 0; i < n; i++, j += 3)
                a[i] = ((rgba[j] & 255) << 16) | ((rgba[j + 1] & 255) << 8) | (rgba[j + 2] & 255);
            config = Bitmap.Config.RGB_565;
        }
        else
        {
            // Four bytes per pixel with alpha moved to the top byte, so rgba needs width*height*4
            // bytes. Any format other than RGB is stored as RGBA.
            for (int i = 0, j = 0; i < n; i++, j += 4)
                a[i] = ((rgba[j] & 255) << 16) | ((rgba[j + 1] & 255) << 8) | (rgba[j + 2] & 255) | ((rgba[j + 3] & 255) << 24);
            config = Bitmap.Config.ARGB_8888;
            image.m_format = Image2D.RGBA;
        }

        bitmap = Bitmap.createBitmap(a, width, height, config);
        image.m_impl = bitmap;
    }

}
