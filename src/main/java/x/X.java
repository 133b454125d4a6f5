/*
 * Static helpers: 16.16 fixed-point multiply and divide, a lagged additive random generator,
 * degree-based trigonometry, image and texture loading, stream reading, trace printing and build
 * flags. State lives in static fields. Random calls therefore depend on xRanInit having filled the
 * buffer, and resource opening depends on m_sys having been set.
 */
package x;

import java.io.InputStream;

import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.World;

public class X {
	public static final int BUTTON=94,I=1<<16,IDOWN=92,IGREEN=96,IMENU=90,IRED=95,IUP=91,RADIUS=93;
	public static final char KEY_A='\5',KEY_B='\6',KEY_BACK='\b',KEY_DOWN='\4',KEY_LEFT='\1',KEY_RESIZE='\t',KEY_RIGHT='\2',KEY_TOUCH='\7',KEY_UP='\3';
	private static final int RANN=55;
	static final int SINBITS=24,SIN360=1<<SINBITS,SIN90=SIN360/4;
	static final boolean SINFLOAT=true;
	static final int SINN=1026;
	static final int SINSHIFT=12;
	public static final double PI = Math.PI;
	public static boolean xMusicOff, xSoundOff, xTouch;
	public static float m_camCos, m_camHeading, m_camSin, xTsec;
	static short[] m_ranbuf;
	static int m_ranj, m_rank;
	static int[] m_sin;
	public static Xsys m_sys;
	static long m_tsound;
	public static int xScreenH, xScreenW, xScreenHeight, xScreenWidth, xScreenX, xScreenY, xTms;
	public static World xWorld;
	static final short[] m_ranbuf0 = {-4228,10531,-29657,-9728,10381,1961,-4158,-17131,9947,14843,-23887,26069,
		-14744,31576,-6045,-3502,28493,-23453,-5659,10211,-7443,-29019,4844,-22045,-21529,-9285,-5132,28677,
		-30077,-21660,22131,-10423,-8250,-12863,-972,3926,-30356,-30346,-2180,-27720,-9884,-24698,13683,-10432,21406,
		-12017,-10002,17820,-23241,-12986,-4157,17851,-10141,6237,8452};
	public static final int div(final int a, final int b) {
		// Shifts the dividend up 16 bits in a long so the quotient keeps 16 fractional bits:
		// div(1<<16, 2<<16) = 32768, i.e. 0.5; a b of 0 throws ArithmeticException.
		return (int)((((long)a)<<16)/b);
	}
	public static final String xAppend(String s, final int a) {
		return new StringBuffer(s).append(a).toString();
	}
	public final float xAtan2(final float x, final float z) {
		double f = Math.atan2(x, z);
		// Converts radians to degrees by 180/π.
		return (float) (f*57.29577951308232D);
	}
	public static Image2D xLoadImage(String s) {
		// Any failure, including an empty result array, yields null.
		try { return (Image2D)Loader.load(s)[0];
		} catch(Throwable t) {
		} return null;
	}
	public static Texture2D xLoadTexture(final String s, final boolean t0, final boolean t1) {
		final Image2D i = xLoadImage(s);
		if (i == null) return null;
		final Texture2D texture = new Texture2D(i);
		// t0 picks the base level with nearest filtering; otherwise the nearest mipmap level is
		// used with linear filtering inside it.
		if (t0) texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
		else texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);
		// Without t1 the texture keeps its default wrapping.
		if (t1) texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
		return texture;
	}
	public static int xRan() {
		// j and k step down together modulo 55 and stay 31 apart, so each output adds the entry 24
		// places ahead to the current one, wrapping in 16 bits.
		m_ranj = m_ranj==0 ? RANN-1 : m_ranj-1;
		m_rank = m_rank==0 ? RANN-1 : m_rank-1;
		m_ranbuf[m_rank] += m_ranbuf[m_ranj];
		// The mask gives 0..65535 rather than a signed short.
		return 0xffff&m_ranbuf[m_rank];
	}
	public static void xRanInit() {
		final short[] ranbuf = new short[RANN];
		// Copies the seed table so each reseed restarts from the same state.
		System.arraycopy(m_ranbuf0, 0, ranbuf, 0, RANN);
		m_ranj = 23;
		m_rank = RANN-1;
		m_ranbuf = ranbuf;
		// Discards 0..31 outputs chosen by the clock's low five bits, so the sequence varies
		// between runs.
		int n = (byte)System.currentTimeMillis() & 0x1F;
		while( n-- > 0 ) xRan();
	}
	public static int xRanRange(int p1, int p2) {
		// mul(r, span) with r in 0..65535 gives 0..span-1, so the result covers p1..p2 inclusive:
		// p1=4, p2=31 and r=65535 give 4+27=31.
		return p1 + mul(xRan(),(p2-p1)+1);
	}
	public static boolean xReadFully( InputStream in, byte[] buffer, int i, int j)
	{
		try {
			while( j > 0 ) {
				int k = in.read(buffer, i, j);
				// End of stream before j bytes returns false and leaves the bytes read so far in
				// buffer; any exception also gives false.
				if (k == -1) return false;
				j -= k;
				i += k;
			}
			return true;
		} catch(Throwable t) { }
		return false;
	}
	public InputStream xResOpen(final StringBuffer text) {
		return xResOpen(text.toString());
	}
	public InputStream xResOpen(final String filename) {
		// m_sys must be set before any resource is opened.
		return m_sys.xResOpen(filename);
	}
	public static float xCos(float f) {
		// The argument is in degrees, converted by π/180.
		return (float)Math.cos(f * 0.017453292519943295D);
	}
	public static float xSin(float f) {
		return (float)Math.sin(f * 0.017453292519943295D);
	}
	public static float xTan(float f) {
		return (float)Math.tan(f * 0.017453292519943295D);
	}
	public static void xTrace(final String s) {
		System.out.println(s);
	}
	public static void xTrace(final String s, final int i) {
		System.out.print(s);
		System.out.print(' ');
		System.out.println(i);
	}
	public static void xTrace(final String s, final String s1) {
		System.out.print(s);
		System.out.print(' ');
		xTrace(s1);
	}
	public static void xTrace(final String s, final Throwable t) {
		xTrace(s,t.toString());
	}
	public static final int mul(final int a, final int b) {
		// Forms the product in a long, then shifts back 16 bits: mul(3<<16, 1<<15) = 98304, i.e.
		// 1.5.
		return (int)((((long)a)*b)>>16);
	}
	public static final float xAbs(final float n) {
		return n < 0 ? -n : n;
	}
	public static final float xDistApprox(final float x, final float y) {
		float n1, n2, t;
		if(x<0) n1=-x; else n1 = x;
		if(y<0) n2=-y; else n2 = y;
		// After the swap n1 holds the larger magnitude; for (3,4) the result is 4·0.941+3·0.41 ≈
		// 4.995 against the true 5.
		if(!(n2<n1)) { t=n1; n1=n2; n2=t; }
		return n1*0.941246F+n2*0.41F;
	}
	public static final int xF2x(final float f) {
		// Truncates toward zero to 16.16 fixed point.
		return (int)(f * I);
	}
	public static void xSinInit() {
	}
	public final short xI2s(final int n) {
		return (short)n;
	}
	public static final boolean DEBUG=false,FOGON=false,TRACE=false;
	public static final boolean XADS=false,XANDROID=true,XBB=false,XBIG=true,XFAST=true,XIPHONE=false,XWIN8=false;
	public static final boolean XFIXBONE = true,XLERP=true,XLITE=true,XFLOAT=false;
	public static final boolean XMAC=false,XMIDP=false,XJGL=false,XNOOK=false,XTRIAL=false,XTV=false,XPLAYBOOK=false;
	public static final boolean XSCREENSHOT=false,XIPAD=false;
	public static final boolean XLIGHTING=false;
	public static final int FBITS=16,FOGCOLOR=0xFF7FAACC,FOGD=256,HBITS=8,ZMAX=256;
	/**
	 * I2F converts 16.16 fixed point back to float.
	 */
	public static final float EPSILON=1.0E-8F,I2F=1/65536.0F;
}
