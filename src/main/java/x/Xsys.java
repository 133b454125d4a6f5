package x;

import java.io.InputStream;

import javax.microedition.media.Player;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.IndexBuffer;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.VertexBuffer;

/**
 * The devices capabilities defined here
 */
public interface Xsys {

    public void xExited();
    /**
     * Display ads
     */
    public void xAds(boolean show);

    /**
     * show url
     */
    public void xShowUrl(String url);

    /**
     * Opens the named resource and returns an InputStream.
     */
    public InputStream xResOpen(String filename);

    /**
     * Read a File contents into byte array
     *
     * @param filename name
     * @param b the array to read the file into
     */
    public boolean xFileRead(String filename, byte[] b);

    /**
     * Write a byte array into a File
     *
     * @param filename name
     * @param data the array to write into the file
     */
    public boolean xFileWrite(String filename, byte[] data);

    /**
     * The Audio methods
     *
     */
    public Player xAudioCreate(String filename);

    /**
     * Starts playback of the player.
     */
    public void xAudioStart(Player p);

    /**
     * Stops playback of the player.
     */
    public void xAudioStop(Player p);

    /**
     * Releases the player's device resources; it is not started again.
     */
    public void xAudioClose(Player p);

    /**
     * Return true if the audio pointed by Player is playing
     */
    public boolean xAudioIsPlaying(Player p);

    /**
     * Decodes encoded image bytes into the given image.
     */
    public void xImageDecode(Image2D image2D, byte[] b);

    /**
     * Loads raw pixel bytes sized w by h into image2D, whereas xImageDecode takes encoded image
     * bytes.
     */
    public void xImageRgba(Image2D image2D, byte[] b, int w, int h);

    /**
     * Wait for specified number of msecs
     */
    public void xWait(int msec);

    /**
     * Returns current time in msec
     */
    public long xTimeMs();

    /*
     * Rendering: begin, clear, camera, meshes, end.
     */
    public void xRenderBegin();
    /**
     * Closes the frame opened by xRenderBegin. The calls in between go clear, camera, then meshes.
     */
    public void xRenderEnd();
    public void xRenderClear(Background bg);
    public void xRenderCamera(Camera cmr);
    /**
     * Draws one mesh from its vertices, index buffer, appearance and transform, between begin and
     * end.
     */
    public void xRenderMesh(VertexBuffer verts, IndexBuffer index, Appearance ap, Transform transform);

    /**
     * Xsprites.del calls this only after the mesh has been removed from its group.
     */
    public void xMeshDelete(Xmesh m);
}
