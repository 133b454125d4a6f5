/*
 * Draws sprites and bitmap text from a sprite sheet. open loads the texture and a table of x, y,
 * width and height records, and it must run before newSprite (which needs m_ap) and before any
 * drawing. Drawing calls append quads to the current Xquads, m_quad, set by newSprite or
 * setCurrent, and move its pen through m_qx and m_qy. Text glyphs are records counted from
 * m_fontIndex in character order starting at '!'; update pushes the quads with the texture scale
 * from open.
 */
package x;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

public class Xsprites extends X {

    Xquads m_quad;
    /**
     * Four shorts per record, with record i starting at index i*4.
     */
    short m_xywh[];
    int m_fontIndex;
    int m_spaceWidth;
    /**
     * Every mesh made by newSprite or add is a child of this group.
     */
    public Group m_group = new Group();
    public int m_fontHeight;
    InputStream m_in;
    int m_n;
    Appearance m_ap;
    float m_tscale;
    String m_filename;
    boolean m_changed;

    public void add(Xquads q) {
        m_group.addChild(q.m_mesh);
    }

    /**
     * Builds a nine-part frame w by h from record 93's corner piece (entries 372 to 375), drawing
     * it at each corner with its coordinates swapped, and stretching a single texel for the edges
     * and middle. With a 10 by 10 corner, box(100, 60) gives edges 80 wide and a middle band 40
     * tall.
     */
    public void box(int w, int h) {
        int x = m_xywh[372];
        int y = m_xywh[373];
        int w2 = m_xywh[374];
        int h2 = m_xywh[375];
        int x2 = x + w2;
        int y2 = y + h2;
        Xquads q = m_quad;
        w -= w2 << 1;
        h -= h2 << 1;
        q.add(x, y, x2, y2, w2, h2);
        q.add(x2 - 2, y2 - 2, x2 - 1, y2 - 1, w, h2);
        q.add(x2, y, x, y2, w2, h2);
        seekXy(0, h2);
        q.add(x2 - 2, y2 - 2, x2 - 1, y2 - 1, w + (w2 << 1), h);
        seekXy(0, h2 + h);
        q.add(x, y2, x2, y, w2, h2);
        q.add(x2 - 2, y2 - 2, x2 - 1, y2 - 1, w, h2);
        q.add(x2, y2, x, y, w2, h2);
    }

    public int charToId(char c) {
        // '!' maps to m_fontIndex itself; 'A' (65) maps to m_fontIndex + 32.
        return m_fontIndex + (c - '!');
    }

    public int charWidth(char c) {
        if (c <= ' ') {
            return m_spaceWidth;
        } else {
            // One less than the glyph width, matching the one-unit pull-back showChar applies
            // after each glyph.
            return getWidth(charToId(c)) - 1;
        }
    }

    public void del(Xquads quads) {
        removeQ(quads);
        m_sys.xMeshDelete(quads);
    }

    /**
     * Children with a nonzero user ID are removed and zero ones are kept; i advances only on a
     * keep, because a removal shifts the later children down.
     */
    public void disposeAll() {
        Group g = m_group;
        int n = g.getChildCount();
        for (int i = 0; i < n;) {
            Node node = g.getChild(i);
            if (node.getUserID() != 0) {
                g.removeChild(node);
                --n;
            } else {
                i++;
            }
        }
    }

    public int getFontHeight() {
        return m_fontHeight;
    }

    public int getHeight(int i) {
        return m_xywh[(i << 2) + 3];
    }

    public int getWidth(int i) {
        return m_xywh[(i << 2) + 2];
    }

    public Xquads newSprite(int n) {
        Xquads quads = new Xquads(n, m_ap, null);
        m_group.addChild(quads.m_mesh);
        m_quad = quads;
        return quads;
    }

    public void open(String filename, float scale) {
        m_tscale = scale;
        tap(filename);
        try {
            // When the table resource is missing, this return skips the font metrics below as
            // well, and m_xywh stays unset.
            if ((m_in = xResOpen(new StringBuffer().append(filename).append(".bin"))) == null) {
                return;
            }
            short data[] = m_xywh = new short[800];
            int i = 0;

            // Reads records until an x of -1. At end of stream both reads return -1, which also
            // gives -1 and ends the loop. Ten records leave i at 40 and m_n at 10.
            for (;;) {
                short n = readShort();
                if (n == -1) {
                    break;
                }
                data[i++] = n;
                data[i++] = readShort();
                data[i++] = readShort();
                data[i++] = readShort();
            }
            m_in.close();
            m_n = i >> 2;
        } catch (IOException e) {
        }
        // Space width is taken from the 'i' glyph. After an IOException these metrics are still
        // read from whatever records were loaded.
        m_fontHeight = getHeight(m_fontIndex);
        m_spaceWidth = getWidth(charToId('i'));
        m_in = null;
    }

    private short readShort() throws IOException {
        // Big-endian: high byte first.
        return (short) ((m_in.read() << 8) | m_in.read());
    }

    public void removeQ(Xquads a) {
        remove(a.m_mesh);
    }

    public void remove(Node node) {
        m_group.removeChild(node);
    }

    public void seek(int xx, int yy, int w) {
        m_quad.seek(xx, yy, w);
    }

    public void seekXy(int x, int y) {
        m_quad.seekXy(x, y);
    }

    public void setCurrent(Xquads quad) {
        m_quad = quad;
    }

    public void show(int i) {
        i <<= 2;
        short id[] = m_xywh;
        int x = id[i + 0];
        int y = id[i + 1];
        int w = id[i + 2];
        int h = id[i + 3];
        m_quad.add(x, y, x + w, y + h, w, h);
    }

    /**
     * Same texture rectangle as show(int), drawn at size w by h instead.
     */
    public void show(int i, int w, int h) {
        i <<= 2;
        short id[] = m_xywh;
        int x = id[i + 0];
        int y = id[i + 1];
        int u1 = id[i + 2];
        int v1 = id[i + 3];
        m_quad.add(x, y, x + u1, y + v1, w, h);
    }

    public void show(String s) {
        for (int i = 0, n = s.length(); i < n; ++i) {
            showChar(s.charAt(i));
        }
    }

    /**
     * Starts at index i; a newline moves down one font height and back to x0, and drawing stops
     * once the pen reaches y1.
     */
    public void show(StringBuffer t, int i, int x0, int y1) {
        for (int n = t.length(); i < n; ++i) {
            char c = t.charAt(i);

            if (c == '\n') {
                m_quad.m_qy += m_fontHeight;
                if (m_quad.m_qy >= y1) {
                    break;
                }
                m_quad.m_qx = x0;
                continue;
            }
            showChar(c);
        }
    }

    public void showCenter(String s, int x2) {
        // Centres within 0 to x2: x2 of 240 and a string 100 wide start at 70.
        m_quad.m_qx = (x2 - stringWidth(s)) >> 1;
        show(s);
        m_quad.m_qy += m_fontHeight;
    }

    public void showChar(char c) {
        if (c == ' ') {
            m_quad.m_qx += m_spaceWidth;
        } else if (c == '\n') {
            m_quad.m_qx = 0;
            m_quad.m_qy += m_fontHeight;
        } else if (c >= '!') {
            show(charToId(c));
            --m_quad.m_qx;
        }
    }

    public void showInt(int i) {
        if (i >= 10) {
            showInt(i / 10);
            i %= 10;
        }
        // 15 is charToId('0'), so digit 3 draws the glyph for '3'. The recursion prints the high
        // digits first: 305 draws 3, 0, 5.
        show(m_fontIndex + i + 15);
    }

    public int stringWidth(String s) {
        int x = 0;

        for (int i = 0; i < s.length(); ++i) {
            x += charWidth(s.charAt(i));
        }
        return x;
    }

    /**
     * Glyphs are alpha blended without depth test or depth writes, so they draw in call order; the
     * texture comes from the name with "_android" appended.
     */
    private void tap(String filename) {
        Appearance a = new Appearance();
        CompositingMode mode = new CompositingMode();
        mode.setBlending(CompositingMode.ALPHA);
        mode.setAlphaThreshold(0.004f);
        mode.setDepthTestEnable(false);
        mode.setDepthWriteEnable(false);
        a.setCompositingMode(mode);
        a.setTexture(0, xLoadTexture(new StringBuffer(filename).append("_android").toString(), true, true));
        m_ap = a;
    }

    public void update() {
        m_quad.update(m_tscale);
    }
}
