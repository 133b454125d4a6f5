/*
 * Mutable three-component float vector; every operation writes its result into this instance
 * rather than returning a new one, so callers copy with set before changing a shared vector.
 */
package x;

public class Xvector extends X {

    public float m_x;
    public float m_y;
    public float m_z;

    public void add(float f) {
        m_x += f;
        m_y += f;
        m_z += f;
    }

    public void add(Xvector v) {
        m_x += v.m_x;
        m_y += v.m_y;
        m_z += v.m_z;
    }

    public void add(float x, float y, float z) {
        m_x += x;
        m_y += y;
        m_z += z;
    }

    public void addMul(Xvector v, float n) {
        m_x += n * v.m_x;
        m_y += n * v.m_y;
        m_z += n * v.m_z;
    }

    public void multiply(float f) {
        m_x *= f;
        m_y *= f;
        m_z *= f;
    }

    /**
     * Components are read into locals first, so this vector can also be vec1 or vec2.
     */
    public void crossProduct(Xvector vec1, Xvector vec2) {
        float vec1x = vec1.m_x;
        float vec1y = vec1.m_y;
        float vec1z = vec1.m_z;
        float vec2x = vec2.m_x;
        float vec2y = vec2.m_y;
        float vec2z = vec2.m_z;
        m_x = vec1y * vec2z - vec1z * vec2y;
        m_y = vec2x * vec1z - vec2z * vec1x;
        m_z = vec1x * vec2y - vec1y * vec2x;
    }

    public final void divide(float n) {
        // Multiplies by the reciprocal; n of 0 makes the components infinite or NaN.
        float t = 1.0f / n;
        m_x *= t;
        m_y *= t;
        m_z *= t;
    }

    public float dotProduct(Xvector v) {
        return m_x * v.m_x + m_y * v.m_y + m_z * v.m_z;
    }

    public float magnitude() {
        float x = m_x;
        float y = m_y;
        float z = m_z;
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Sorts the absolute values so z is the largest, then returns z + 11/32·y + 1/4·x, avoiding
     * sqrt. For (3, 4, 0) this gives 4 + 3·0.34375 = 5.03 against an exact 5.
     */
    public float magnitudeApprox() {
        float x = this.m_x;
        if (x < 0) {
            x = -x;
        }
        float y = this.m_y;
        if (y < 0) {
            y = -y;
        }
        float z = this.m_z;
        if (z < 0) {
            z = -z;
        }
        float t;
        if (x >= y) {
            t = x;
            x = y;
            y = t;
        }
        if (x >= z) {
            t = x;
            x = z;
            z = t;
        }
        if (y >= z) {
            t = y;
            y = z;
            z = t;
        }
        return z + y * (11f / 32f)
                + x * (1f / 4f);
    }

    public final void mulitply(float f) {
        m_x *= f;
        m_y *= f;
        m_z *= f;
    }

    static boolean nan(float f) {
        // True for NaN or either infinity.
        return Float.isNaN(f) || Float.isInfinite(f);
    }

    public void negate() {
        m_x = -m_x;
        m_y = -m_y;
        m_z = -m_z;
    }

    public void normalize() {
        float x = m_x;
        float y = m_y;
        float z = m_z;
        float t = x * x + y * y + z * z;
        // Returns early when the squared length is exactly 1, and leaves a near-zero vector
        // unchanged rather than dividing by a tiny length.
        if (t == 1f) {
            return;
        }
        t = (float) Math.sqrt(t);
        if (t < 1e-8f) {
            // too small.
            return;
        }
        m_x /= t;
        m_y /= t;
        m_z /= t;
    }

    public void print() {
    }

    public void println() {
    }

    /**
     * Rotates only x and y by dir using xSin and xCos; z is untouched.
     */
    public void rotate2d(float dir) {
        float vx = m_x;
        float vy = m_y;
        float sin = xSin(dir), cos = xCos(dir);
        m_x = vx * cos - vy * sin;
        m_y = vx * sin + vy * cos;
    }

    public void set(Xvector v) {
        set(v.m_x, v.m_y, v.m_z);
    }

    public void set(float x, float y, float z) {
        m_x = x;
        m_y = y;
        m_z = z;
    }

    public void subMul(Xvector a, float f) {
        m_x -= f * a.m_x;
        m_y -= f * a.m_y;
        m_z -= f * a.m_z;
    }

    public void subtract(Xvector v) {
        subtract(v.m_x, v.m_y, v.m_z);
    }

    public void subtract(float x, float y, float z) {
        m_x -= x;
        m_y -= y;
        m_z -= z;
    }

    public void nanCheck() {
    }
}
