/*
 * Shows a vertical menu of text buttons. Each button is a sprite quad whose mesh sits in the
 * menu's own group and whose user id names the item. The constructor fixes the width, row spacing
 * and top y, and each add lays out one row and records its touch rectangle. input drains the event
 * queue and returns either a chosen user id or a navigation key, and select and selectIndex
 * highlight one row and dim the rest. m_y is the next row's y while rows are added, and afterwards
 * it accumulates drag distance.
 */
package x;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

public class Xmenu extends X {
static final float DIM = 0.6f;
static final int TS = 10; // touch slop

Xquads[] m_q;
int m_qn;
public Group m_group;
int m_y, m_bh, m_width, m_spacey;
Xsprites m_sprites;
public Xquads m_selected;
int m_selectIndex;

/**
 * The item's first character becomes its user id.
 */
public void add(String s) {
    add(s, s.charAt(0), s.length());
}

public void add(String s, int userId, int keyc) {
    Xsprites sp = m_sprites;
    // The sprite gets three quads beyond the text length, for the left, middle and right pieces of
    // the button. At most itemc rows fit in m_q.
    Xquads q = sp.newSprite(keyc + 3);
    m_q[m_qn++] = q;
    sp.removeQ(q);
    m_group.addChild(q.m_mesh);
    q.m_mesh.setUserID(userId);
    int w = xScreenWidth, x = (w - m_width) >> 1;
    q.setPick(x, m_y, m_width, m_bh);
    set(q, s);
    m_y += m_spacey;
}

public void del() {
    m_sprites.remove(m_group);
    for (int i = 0; i < m_qn; i++) {
        m_sys.xMeshDelete(m_q[i]);
    }
}

public int input() {
    int key = 0;
    iloop:
    for (; ; ) {
        Xevent event = Xevent.xEventGet();
        if (event == null) { // no more events?
            event = Xevent.xEventLast();
            // A key-0 event with a nonzero x is a touch release. Its row is selected and its id
            // returned, and m_x is cleared so the same release is not picked again.
            if (event != null && event.m_key == 0 && event.m_x != 0) {
                Xquads p = pick(event.m_x, event.m_y);
                event.m_x = 0; // consume touch event
                if (p != null) {
                    Xsound.playMultiple("click");
                    key = p.m_mesh.getUserID();
                    select(key);
                }
            }
            break iloop;
        }
        key = event.m_key;
        switch (key) {
            case 0:
                // A key-0 event with zero coordinates adds its dy to m_y, and a total of 4 or more
                // either way moves the selection one row.
                if (event.m_x != 0 || event.m_y != 0) {
                    break;
                }
                m_y += event.m_dy;
                if (m_y >= 4) {
                    if (key != KEY_UP) {
                        selectIndex(m_selectIndex - 1);
                        key = KEY_UP;
                    }
                    m_y = 0;
                } else if (m_y <= -4) {
                    if (key != KEY_DOWN) {
                        selectIndex(m_selectIndex + 1);
                        key = KEY_DOWN;
                    }
                    m_y = 0;
                }
                break;
            case KEY_UP:
            // Raw positive key codes pass through keyMap unchanged, so 50 and 56 also move the
            // selection up and down, and 53 also acts as fire.
            case 50:
                selectIndex(m_selectIndex - 1);
                break;
            case KEY_A: // fire
            case 53:
                if (m_selected != null) {
                    key = m_selected.m_mesh.getUserID();
                    break iloop;
                }
                key = 0;
                break;
            case KEY_TOUCH:
                Xquads p = pick(event.m_x, event.m_y);
                if (p != null) {
                    // A touch only selects and reports KEY_UP. It returns no user id.
                    select(key = p.m_mesh.getUserID());
                    key = KEY_UP;
                } else {
                    select(0);
                }
                break;
            case KEY_DOWN:
            case 56:
                selectIndex(m_selectIndex + 1);
                break;
        }
    }
    return key;
}

/**
 * Each row's rectangle is widened by TS pixels on every side. When rectangles overlap, the row
 * added first wins.
 */
public Xquads pick(int x, int y) {
    for (int i = 0, n = m_qn; i < n; i++) {
        Xquads row = m_q[i];
        if (x >= row.m_x0 - TS && x <= row.m_x1 + TS
                && y >= row.m_y0 - TS && y <= row.m_y1 + TS) {
            return row;
        }
    }
    return null;
}

/**
 * If no row has this id, m_selected stays null and every row is dimmed. select(0) uses this to
 * clear the selection.
 */
public void select(int userId) {
    m_selected = null;
    for (int i = 0, n = m_qn; i < n; i++) {
        Xquads row = m_q[i];
        Node mesh = row.m_mesh;
        if (mesh.getUserID() == userId) {
            m_selected = row;
            m_selectIndex = i;
            mesh.setAlphaFactor(1);
        } else {
            mesh.setAlphaFactor(DIM);
        }
    }
    m_y = 0;
}

/**
 * Out-of-range indices wrap: -1 selects the last row and n selects the first.
 */
public void selectIndex(int select) {
    int n = m_qn;
    if (select < 0) {
        select = n - 1;
    } else if (select >= n) {
        select = 0;
    }
    for (int i = 0; i < n; i++) {
        Xquads row = m_q[i];
        Node mesh = row.m_mesh;
        if (i == select) {
            mesh.setAlphaFactor(1);
            m_selectIndex = i;
            m_selected = row;
        } else {
            mesh.setAlphaFactor(DIM);
        }
    }
}

public void update() {
    m_sprites.update();
}

public void set(Xquads t, String text) {
    Xsprites s = m_sprites;
    s.setCurrent(t);
    short[] pa = s.m_xywh;
    // Reads the x, y, width and height of one frame from the sprite's rectangle table.
    int x0 = pa[376], y0 = pa[377], dx = pa[378], dy = pa[379];
    int tw = s.stringWidth(text), x1 = t.m_x0, y1 = t.m_y0, dx2 = dx >> 1;
    int xc = x0 + dx2;
    t.seek(0, x1, y1);
    // Screens smaller than 176x220 get no button background. Otherwise the widths dx2, m_width -
    // dx and dx2 add up to m_width, for example 20 + 160 + 20 = 200 for a 40-wide frame.
    if (xScreenWidth >= 176 && xScreenHeight >= 220) {
        int y2 = y0 + dy;
        t.add(x0, y0, xc, y2, dx2, dy); // left
        t.add(xc, y0, xc + 1, y2, m_width - dx, dy); // middle
        t.add(xc, y0, xc + dx2, y2, dx2, dy); // right
    }
    // The text is centred horizontally on the screen and vertically within the frame height, plus
    // one pixel.
    t.seekXy((xScreenWidth - tw) >> 1, y1 + ((dy - m_sprites.getFontHeight()) >> 1) + 1);
    s.show(text);
    t.update(s.m_tscale);
}

public final void setAlpha(float alpha) {
    m_group.setAlphaFactor(alpha);
}

public Xmenu(Xsprites s, int itemc, String title) {
    m_sprites = s;
    m_width = s.stringWidth(title) + 48;
    int h = xScreenHeight;
    // For example, a height of 320 with 3 items gives a spacing of 80, capped at 150.
    m_spacey = h / (itemc + 1);
    if (m_spacey > 150) {
        m_spacey = 150;
    }
    m_bh = s.getHeight('^');
    // Subtraction binds tighter than the shift, so this is (h - block height) / 2. With a row
    // height of 20 it gives (320 - 180) >> 1 = 70, which centres the rows vertically.
    m_y = h - ((itemc - 1) * m_spacey + m_bh) >> 1;
    Group g = new Group();
    m_group = g;
    s.m_group.addChild(g);
    m_q = new Xquads[itemc];
}
}
