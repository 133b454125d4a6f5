/*
 * Keeps an event queue as a ring of reused nodes, where m_new marks an entry not yet read. init
 * must run first; it creates a single node linked to itself. xEventAdd writes at the tail and
 * inserts a node only when the tail is still unread or holds a key, so the ring grows to the peak
 * backlog. xEventGet moves the head to the next unread node. xEventLast returns the node most
 * recently read.
 */
package x;

public class Xevent {
public Xevent m_next;
public boolean m_new;
public int m_key, m_x, m_y, m_dx, m_dy;
static Xevent m_eqhd, m_eqtl;

public static void init() {
    Xevent event = new Xevent();
    m_eqhd = event;
    event.m_next = event;
    m_eqtl = event;
}

public static void xEventAdd(int key, boolean pressed, int x, int y, int dx, int dy) {
    x -= X.xScreenX;
    y -= X.xScreenY;
    Xevent tail = m_eqtl;
    // fast filter repeated key press/release
    if (!pressed) { // key release?
        // A release that matches an already-read press clears that node's key, so the node can be
        // reused.
        if (tail.m_key == key
                && key != 0
                && !tail.m_new) {
            tail.m_key = 0; // remove it
            return;
        }
        key = 0; // record as a plain release
    }
    if (tail.m_new
            || tail.m_key != 0) {
        Xevent event = new Xevent();
        event.m_next = tail.m_next;
        tail.m_next = event;
        tail = event;
    }
    tail.m_key = key;
    tail.m_x = x;
    tail.m_y = y;
    tail.m_dx = dx;
    tail.m_dy = dy;
    tail.m_new = true;
    m_eqtl = tail;
}

public static Xevent xEventGet() {
    Xevent event = m_eqhd;
    if (!event.m_new) {
        Xevent next = event.m_next;
        if (next.m_new) {
            m_eqhd = next;
            event = next;
        }
    }
    if (!event.m_new) {
        return null;
    }
    event.m_new = false;
    return event;
}

public static Xevent xEventLast() {
    return m_eqhd;
}
}
