/*
 * Records a pixel format and size. The size-only constructor marks the image mutable and sends no
 * pixels. The byte-array constructor marks it immutable and passes the bytes and size to
 * X.m_sys.xImageRgba.
 */
package altaria.microedition.m3g;

import x.X;

public class Image2D extends Object3D {
	public static final int ALPHA = 96;
	public static final int LUMINANCE = 97;
	public static final int LUMINANCE_ALPHA = 98;
	public static final int RGB = 99;
	public static final int RGBA = 100;
	
	int m_format;
	public int m_width;
	public int m_height;
	boolean m_isMutable;
	
	void create( int format, int width, int height ) {
		m_isMutable = true;
		m_format = format;
		m_width = width;
		m_height = height;
	}

	void create( int format, int width, int height, byte[] image ) {
		m_isMutable = false;
		m_format = format;
		m_width = width;
		m_height = height;
		// Only the size and bytes are passed; m_format does not reach xImageRgba.
		X.m_sys.xImageRgba( this, image, width, height );
	}

	/**
	 * Leaves every field at its default until create is called.
	 */
	Image2D() {
	}
	
	public Image2D( int format, int width, int height ) {
		create( format, width, height );
	}
	
	public Image2D( int format, int width, int height, byte[] image ) {
		create( format, width, height, image );
	}
}
