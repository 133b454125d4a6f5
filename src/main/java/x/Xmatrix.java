/*
 * Pairs an M3G Transform with a flat float copy. setIdentity fills the array, setVector writes
 * column entries and set copies them back. transform reuses one buffer, so each call overwrites
 * the previous result.
 */
package x;

import altaria.microedition.m3g.Transform;

public class Xmatrix {
public float[] m_f = new float[16]; // flattened 4×4 matrix
public Transform m_t = new Transform(); // transform
float[] m_v;

public void set() {
    m_t.set(m_f);
}

public void setIdentity() {
    m_t.setIdentity();
    m_t.get(m_f);
}

public void setVector(int n, Xvector vector) {
    m_f[n] = vector.m_x;
    m_f[n + 4] = vector.m_y;
    m_f[n + 8] = vector.m_z;
}

public float[] transform(float x, float y, float z) {
    float[] a = m_v;
    if (a == null) {
        a = new float[4];
        m_v = a;
    }
    a[0] = x;
    a[1] = y;
    a[2] = z;
    a[3] = 1;
    m_t.transform(a);
    return a;
}
}
