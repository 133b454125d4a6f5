/*
 * Builds one square tile of terrain. makeMesh samples a height source on a 32×32-cell grid with a
 * one-sample border, adds random bumps, and stores vertex heights as shorts relative to the tile's
 * centre height. It also shades each vertex grey from its slope. heightMesh reads the same samples
 * to give the ground height and a normal at points inside the tile. The strip topology, texture
 * coordinates and appearance are static and shared, so fog switches for every tile at once. init
 * must run before makeMesh.
 */
package terrain;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Fog;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.TriangleStripArray;
import altaria.microedition.m3g.VertexArray;

import x.Xmesh;
import x.Xvector;

public class Tsquare extends Xmesh {
	static final boolean FLAT = false;
	/**
	 * N is cells per side, N1 vertices per side, N2 samples per side including a one-sample border
	 * all round (32, 33, 35), and NN is the vertex count, 1089.
	 */
	static final int N=1<<5,N1=N+1,N2=N+3,NBITS=5,NN=N1*N1;
	static final boolean SELFSHADOW=false;
	static int[] hill;
	static Appearance m_ap;
	static Fog m_fog;
	static Xvector m_light;
	static VertexArray m_texCoords;
	static TriangleStripArray m_tsa;
	public int m_hcenter,m_nx,m_ny,m_nz;
	int m_sbits,m_sized,m_tbits;
	Theight m_theight;
	public Trees m_trees;
	public int m_y, m_x;
	float[] m_bias;
	byte[] m_colors;
	VertexArray m_colorsva;
	/**
	 * Height samples, N2 by N2 row-major, with the top row (largest y) first.
	 */
	int[] m_elev;
	Xvector m_v1;

	public int heightMesh(final int x, final int y) {
		// s is the number of world bits per cell and the cell index wraps modulo 32: with tbits
		// 15, cells are 1024 wide, so x=3000 gives cell x2=2 and offset x1=952.
		int s=m_tbits-NBITS,b=(1<<s)-1,x1=x&b,y1=y&b,x2=(x>>s)&(N-1),y2=(y>>s)&(N-1);
		// Skips the border row and column; rows are stored from the top, so y2 counts down from
		// row N-1.
		int i = (N-1-y2)*N2+N2+x2+1;
		int a, m0, m1;
		final int[] elev = m_elev;
		final int sbto = m_sized>>NBITS;
		// each grid cell is split into two triangles; pick the one holding the point
		if (x1<y1) {
			a = elev[i];
			m0 = -(elev[i+1] - a);
			m1 = elev[i+N2] - a;
			y1 -= sbto;
		} else {
			i += N2;
			a = elev[++i];
			m0 = elev[i-1] - a;
			m1 = -(elev[i-N2] - a);
			x1 -= sbto;
		}
		// Leaves the chosen triangle's unnormalised normal in m_nx, m_ny, m_nz for the caller to
		// read after this call.
		m_nx = m0; m_ny = m1; m_nz = sbto;
		// Evaluates the triangle's plane from corner height a and the two edge slopes.
		return a + div(mul(m0, x1) + mul(m1,y1), -sbto);
	}
	void init(int tbits, Theight theight) {
		m_x = -1;
		m_tbits = tbits;
		m_sized = 1<<tbits;
		// Vertices are stored as shorts in units of 1<<sbits: tbits 15 gives sbits 5, so a
		// 32768-wide tile spans 0..1024.
		m_sbits = tbits-10;
		m_mesh.setRenderingEnable(false);
		m_theight = theight;
	}
	void makeMesh(final int xm, final int ym) {
		m_x=xm; m_y=ym;
		int i,j,k,h,x,y;
		// This local N shadows the class constant and is the tile's world width; sbto is one
		// cell's width.
		final int tbits=m_tbits,sbits=m_sbits,N=1<<tbits,sbto=N>>NBITS;
		final Theight theight = m_theight;
		final int[] elev = m_elev;
		// Starts one cell outside the tile's top-left so the border ring is sampled too, giving
		// edge vertices neighbours for slopes.
		x = xm-sbto; y = ym+N+sbto;
		for( i=0,j=0; i<N2; i++,y-=sbto,x=xm-sbto ) {
			for( k=0; k<N2; k++,j++,x+=sbto ) {
				h = theight.getHeight(x,y);
				// A zero sample flattens the whole tile: all samples are cleared, and setting i=N2
				// ends the outer loop after the break.
				if (h==0) {
					for( x=0; x<N2*N2; x++ ) { elev[x]=0; }
					i=N2;
					break;
				}
				elev[j] = h;
			}
		}
		// Stamps 24 random 4×4 bumps; stamp rows and columns fall in 2..32, so every stamp stays
		// inside the 35-sample grid.
		for( i=0; i<24; i++ ) {
			j = (xRanRange(4, N1-2)-2)*N2+xRanRange(4, N1-2);
			elev[j-2] += 255*128;
			elev[j-1] += 288*256;
			elev[j+0] += 288*256;
			elev[j+1] += 255*128;
			j += N2;
			elev[j-2] += 288*256;
			elev[j-1] += 384*256;
			elev[j+0] += 384*256;
			elev[j+1] += 288*256;
			j += N2;
			elev[j-2] += 288*256;
			elev[j-1] += 384*256;
			elev[j+0] += 384*256;
			elev[j+1] += 288*256;
			j += N2;
			elev[j-2] += 255*128;
			elev[j-1] += 288*256;
			elev[j+0] += 288*256;
			elev[j+1] += 255*128;
		}
		// Centre sample rounded down to a multiple of 1<<sbits; heights are stored relative to it
		// so they fit in shorts, and the bias adds it back.
		i = elev[(N2/2)*N2+N2/2]>>sbits << sbits;
		m_hcenter = i;
		final short[] vertex = m_vertex;
		// k starts at row 1, column 1 and skips two border samples at each row end, so only the
		// 33×33 inner samples become vertices.
		for( y=N,j=0,k=N2+1; y>=0; y-=sbto,k+=2 ) for( x=0; x<=N; x+=sbto,j++,k++ )
		{
			h = (elev[k]>>sbits);
			vertex[j*3+0] = (short)(x>>sbits);
			vertex[j*3+1] = (short)(y>>sbits);
			vertex[j*3+2] = (short)(h - (i>>sbits));
		}
		m_vertexva.set(0, NN, vertex);
		m_bias[0] = xm*I2F; m_bias[1] = ym*I2F; m_bias[2] = i*I2F;
		// The scale (1<<sbits)/65536 undoes the short packing and the 16 fractional bits.
		m_vb.setPositions(m_vertexva, (1<<sbits)*I2F, m_bias);
		final byte[] colors = m_colors;
		final int q = N1;
		final int q2 = sbto<<1;
		// w is the squared two-cell run; the shade is w/(gx²+gy²+w), which is 1.0 on flat ground.
		final int w = mul(q2, q2);
		// grey shade from the local slope: the steeper, the darker
		for( y=q-1,j=0,k=N2+1; y>=0; y--,k+=2 ) for( x=0; x<q; x++,k++ )
		{
			h = elev[k];
			i = h-elev[k+1] + elev[k-1]-h;
			final int dy = elev[k+N2]-h + h-elev[k-N2];
			// Flat ground gives ((65536-1)>>9)+127 = 254, and the value falls toward 126 as the
			// slope grows.
			final byte c = (byte)(((div(w, mul(i, i)+mul(dy, dy)+w)-1)>>9)+127);
			colors[j++] = c;
			colors[j++] = c;
			colors[j++] = c;
			// Alpha of 0xFF, fully opaque.
			colors[j++] = (byte)(-1);
		}
		m_colorsva.set(0, NN, m_colors);
		m_vb.setColors(m_colorsva);
	}
	public static void fog(boolean fogon) {
		// Fog is set on the single appearance all tiles share.
		if (fogon) m_ap.setFog(m_fog); else m_ap.setFog(null);
	}
	private static final Appearance createAppearance() {
		if (m_ap == null) {
			m_ap = new Appearance();
			m_ap.setLayer(1);
			PolygonMode pm = new PolygonMode();
			pm.setPerspectiveCorrectionEnable(true);
			m_ap.setPolygonMode(pm);
		}
		return m_ap;
	}
	private static final TriangleStripArray createTriangleStripArray() {
		if(m_tsa==null) {
			//Create the lightsource
			m_light = new Xvector();
			m_light.set(1, -1, 3);
			m_light.normalize();
			//texture coordinates, one per grid vertex
			final int N = Tsquare.N, N1 = N+1, NN = N1*N1;
			int i,j,k,v;
			short[] s = new short[NN*2];
			for( i=0,j=0; i<N1; i++ ) for( k=0; k<N1; k++ ) {
				s[j++] = (short)k; s[j++] = (short)i;
			}
			m_texCoords = new VertexArray(NN,2,2);
			m_texCoords.set(0, NN, s);
			//one strip over all rows, joined by degenerate triangles
			i = N*N1*2+(N-1)*2;
			int[] a = new int[i];
			for( i=0,j=0,v=0; j<N; j++ ) {
				for( k=0; k<N1; k++,v++ ) {
					a[i++] = v;
					a[i++] = v+N1;
				}
				// Repeating the row's last index and the next row's first makes zero-area
				// triangles that join the rows into one strip.
				if (j != N-1) { a[i++] = v-1+N1; a[i++] = v; }
			}
			final int[] a2 = new int[] { a.length };
			m_tsa = new TriangleStripArray(a, a2);
		}
		return m_tsa;
	}
	Tsquare() {
		// createTriangleStripArray runs first and fills m_texCoords, which setTexCoords below
		// needs.
		xMeshInit(NN, createTriangleStripArray(), createAppearance(), false);
		m_bias = new float[3];
		m_x=-1;
		m_colors = new byte[NN*4];
		m_colorsva = new VertexArray(NN, 4, 1);
		m_elev = new int[N2*N2];
		m_v1 = new Xvector();
		// A scale of 0.125 on the integer grid coordinates makes the texture repeat every 8 cells.
		m_vb.setTexCoords(0, m_texCoords, 0.125F, null);
	}
}
