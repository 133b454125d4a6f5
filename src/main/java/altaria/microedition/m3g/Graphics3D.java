/*
 * A single shared renderer that forwards target binding, clearing, the camera and mesh drawing to
 * X.m_sys. Groups and worlds draw themselves through their own render(Transform, alpha). A frame
 * runs bindTarget, then clear and render calls, then releaseTarget.
 */
package altaria.microedition.m3g;

import javax.microedition.lcdui.Graphics;

import x.X;

public class Graphics3D {
    public static final int OVERWRITE = 1;
	static Graphics3D m_instance;

	public void bindTarget( final Graphics target, boolean enableDepthBuffer, int hints ) {
		X.m_sys.xRenderBegin();
	}

	public void clear( Background background) {
		X.m_sys.xRenderClear( background );
	}
	
	public void releaseTarget() {
		X.m_sys.xRenderEnd();
	}

	/**
	 * The group is drawn at full opacity, 1.0.
	 */
	public void render( Group group, Transform t ) {
		group.render( t, 1.0f );
	}
	
	public void render( VertexBuffer vertices, IndexBuffer indices, Appearance appearance, Transform transform ) {
		X.m_sys.xRenderMesh( vertices, indices, appearance, transform );
	}
	
	/**
	 * Sets the active camera, clears to the world's background, and then walks the world with the
	 * inverted camera transform as the view.
	 */
	public void render( World world ) {
		Camera camera = world.getActiveCamera();
		setCamera( camera, null );
		clear( world.getBackground() );
		Transform t = camera.cat( null ); // view = cam^-1
		t.invert();
		world.render( t, 1.0f );
	}

	public void setCamera( Camera camera, Transform transform ) {
		X.m_sys.xRenderCamera( camera );
	}
	
	public void setLight( int index, Light light, Transform transform ) {
	}

	float m_alpha;

	/**
	 * Created lazily on first call, with no synchronization.
	 */
	public static Graphics3D getInstance() {
		return m_instance == null ? (m_instance=new Graphics3D()): m_instance;
	}

	public void setViewport( int x, int y, int width, int height ) {
	}
}
