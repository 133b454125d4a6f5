package app;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.Transform;

import terrain.Terrain;
import terrain.Tsquare;

import x.Xquads;
import x.Xsound;
import x.Xsprites;
import x.Xvector;

public class Skier extends Xvector
{
    /**
     * Shadow corner offsets in terrain units: 0x4000 is 0.25 and 0x8000 is 0.5 of a world unit.
     */
    static final int RADX = 0x4000;
    static final int RADY = 0x8000;

    static final boolean CRASH = true;

    /* Bounce coefficients back down hill and from trees. */
    static final float CFR_GROUND = 1.2f;
    static final float CFR_TREE = 1.5f;

    /* Amount of downhill slope friction. */
    static final float FRICTION = 0.1f;

    /* Don't let skier take off. */
    static final boolean LIMITS = false;

    /* How far in the air to make animation. */
    static final float JUMPLIMIT = 4;

    /* Skier's timed animation. */
    static final int A_T = 2000; // transition time to new animation
    /**
     * Each animation occupies one A_T span of the timeline. Cruise is 0, fast 2000, brake 4000,
     * crash 6000, rise 8000, skate 10000 and idle 12000.
     */
    static final int A_CRUISE = 0;
    static final int A_FAST = A_CRUISE+A_T;
    static final int A_BRAKE = A_FAST+A_T;
    static final int A_CRASH = A_BRAKE+A_T;
    static final int A_RISE = A_CRASH+A_T;
    static final int A_SKATE = A_RISE+A_T;
    static final int A_IDLE = A_SKATE+A_T;

    static final boolean TILT = true;

    /* Bar. */
    static final int BARWIDTH = 12;
    static final int BARHEIGHT = 64;

    int m_animFirst, m_animLast;
    /**
     * Both values are scaled by 256, so heading 0 gives m_hcos 256 and m_hsin 0.
     */
    int m_hcos = 256, m_hsin; // heading cosine and sine, 8.8 fixed point

    int m_counter;
    int m_anim; // current animation time

    /* Animation millis counter. */
    int m_timer;
    
    /* Skier's 3D position. */
    int m_xi, m_yi;
    float m_elev;
    float m_air;

    float m_speed;
    float m_velHeading; // heading of skier's velocity
    float m_heading; // degree angle of heading
    float m_pitch; // pitch angle of body

    float m_bank; // skier slope bank angle
    
    Xvector m_collisionNormal; // surface of collided thing normal
    Xvector m_v1, m_vel;
    Group m_node;
    Transform m_tr;
    Terrain m_terrain;

    /* Below is the cockpit interface display. */
    int m_health;
    
    Appearance m_ap;
    Xquads m_shadow;

    Xsprites m_sprites;
    Xquads m_panel;
    int m_panelHeight;

    int m_barTick;
    boolean m_bounce;
    boolean m_brake;

    private final Appearance shadowAppearance()
    {
        if (null == m_ap)
        {
            m_ap = new Appearance();
            m_ap.setLayer(1);
            Texture2D t1 = xLoadTexture("shadow", true, true);
            m_ap.setTexture(0, t1);
            CompositingMode cm = new CompositingMode();
            cm.setBlending(CompositingMode.ALPHA);
            cm.setAlphaThreshold(0.004f);
            m_ap.setCompositingMode(cm);
        }
        return m_ap;
    }

    /* Advance animation. */
    void animate()
    {
        if (m_anim < m_animLast)
        {
            // Animation plays at 1.5 times frame time, so a 40 ms frame advances it 60. It stops
            // exactly at m_animLast.
            int anim = m_anim + xTms + (xTms >> 1);
            if (anim >= m_animLast)
                anim = m_animLast;
            m_anim = anim;
            m_node.animate(m_anim);
        }
    }

    /* Only reset if done with crash animation first. */
    void animate(int anim)
    {
        animate(anim, anim+A_T);
    }

    void animate(int anim, int animLast)
    {
        // A crash cannot be interrupted. Once it finishes, any request becomes the rise animation,
        // and the rise must also finish before another starts.
        if (m_animFirst == A_CRASH)
        {
            if (m_anim < m_animLast)
                return;
            anim = A_RISE;
            animLast = A_RISE+A_T;
        }
        else if (m_animFirst == A_RISE && m_anim < m_animLast)
            return;
        
        // Asking for the animation already playing does not restart it unless it has reached its
        // end.
        if (m_animFirst != anim || m_anim == m_animLast)
        {
            m_animFirst = anim;
            m_anim = anim;
            m_animLast = animLast;
        }
    }

    void animateNext(int anim)
    {
        if (m_anim >= m_animLast)
            animate(anim);
    }

    boolean crash()
    {
        if (!crashed())
        {
            animate(A_CRASH);
            // Full health is 0x10000. A crash costs 2048 (1/32) and a near crash 1024 (1/64).
            m_health -= 2048;
            panel();
            return true;
        }
        return false;
    }

    void crashAlmost()
    {
        if (!crashed())
        {
            m_health -= 1024;
            panel();
        }
    }
    
    final boolean crashed()
    {
        // This stays true for the whole crash segment, even after it finishes, until animate()
        // replaces it with the rise. It is also true while the rise is playing.
        return m_animFirst == A_CRASH
                || m_animFirst == A_RISE && m_anim < m_animLast;
    }
    
    void headingSet(float heading)
    {
        if (heading != m_heading)
        {
            m_heading = heading;
            m_hcos = ((int)(65536*xCos(heading))) >> 8;
            m_hsin = ((int)(65536*xSin(heading))) >> 8;
        }
    }

    Skier(Group node, Xsprites sprites)
    {
        m_node = node;
        m_collisionNormal = new Xvector();
        m_v1 = new Xvector();
        m_vel = new Xvector();
        m_tr = new Transform();
        
        /* Create ground plane for shadow. */
        m_shadow = new Xquads(1, shadowAppearance(), null);
        m_shadow.square(0, 64, 128, 0);
        m_shadow.update(1, 1f/256, null);

        /* Create control panel. */
        m_sprites = sprites;
        m_panel = sprites.newSprite(3);
        m_panel.m_mesh.setAlphaFactor(0.5f);
        m_health = 0x10000;
        panel();
    }

    void insert()
    {
        xWorld.addChild(m_node);
        xWorld.addChild(m_shadow.m_mesh);
    }

    void panel()
    {
        int zoom = xScreenWidth > 320 && xScreenHeight > 320 ? 2 : 1;
        
        Xsprites sprites = m_sprites;
        sprites.setCurrent(m_panel);
        if (xTouch)
        {
            sprites.seek(0, 16*zoom, 14*zoom);
            sprites.show(IMENU);
            sprites.seekXy(18*zoom, 38*zoom);
        }
        else
        {
            sprites.seek(0, 18*zoom, 14*zoom);
        }

        // Bar fill is 64 pixels at full health and 32 at half. Negative health skips the fill and
        // draws the whole bar empty.
        int height = BARHEIGHT*m_health >> 16;
        int shown = 0;
        if (height >= 0)
        {
            sprites.show(IGREEN, BARWIDTH*zoom, height*zoom);
            sprites.seekXy(18*zoom, m_panel.getY()+height*zoom);
            shown = height;
        }
        sprites.show(IRED, BARWIDTH*zoom, (BARHEIGHT-shown)*zoom);
        sprites.update();
    }
    
    void panelResize()
    {
        if (xScreenHeight != m_panelHeight)
        {
            m_panelHeight = xScreenHeight;
            panel();
        }
    }

    void reset()
    {
        m_anim = A_IDLE;
        m_animFirst = A_IDLE;
        m_animLast = A_IDLE+A_T;
        m_health = 0x10000;
        m_bank = m_pitch = m_speed = 0;
        m_timer = 0;
        m_x = 0;
        m_y = 0;
        // m_terrain must already be assigned, because the constructor does not set it.
        m_z = m_terrain.heightMesh(m_x, m_y);
        m_vel.set(0, 0, 0);
        panel();
        // A tiny dt places the skier, shadow and animation without moving it noticeably.
        step(0.001f); // force step() to update to starting position and animation
    }

    void setXyz(float x, float y, float z)
    {
        Transform tr = m_tr;
        tr.setIdentity();
        tr.postTranslate(m_x, m_y, z);
        tr.postRotate(m_heading, 0, 0, 1);
        // The shadow takes only the position and heading. Pitch and bank are added afterwards so
        // the shadow stays on the ground.
        m_shadow.m_mesh.setTransform(tr);
        tr.postRotate(m_pitch, 1, 0, 0);
        if (m_bank != 0)
        {
            if (TILT)
                tr.postRotate(m_bank, 0, 1, 0);
        }
        m_node.setTransform(tr);
    }

    private void shadow(float elev)
    {
        int gz = xF2x(elev);
        // The reference is dropped by 0x2000 (1/8 unit). Shifting right by 8 matches the 1/256
        // scale passed to update().
        gz -= 0x2000;
        final short[] position = m_shadow.m_vertex;
        position[2] = (short)((sampleHeight(-RADX, RADY) - gz) >> 8);
        position[5] = (short)((sampleHeight(-RADX, -RADY) - gz) >> 8);
        position[8] = (short)((sampleHeight(RADX, RADY) - gz) >> 8);
        position[11] = (short)((sampleHeight(RADX, -RADY) - gz) >> 8);
        m_shadow.update(1, 1f/256, null);
    }

    void speedAdd(float delta)
    {
        // No speed change while airborne.
        if (m_z - m_elev > 0.1f)
            return;

        if (delta > 0)
        {
            // Limit rate of acceleration.
            if (delta > 4)
                delta = 4;
            m_v1.set(0, delta, 0);
            m_v1.rotate2d(m_heading);
            m_vel.add(m_v1);
        }
        else
        {
            if (delta < -4)
                delta = -4;
            // Braking shrinks the speed but keeps the direction. The divide is skipped at speed 0.
            float speed = m_vel.magnitude();
            if (speed != 0)
                m_vel.divide(speed);
            speed += delta;
            m_vel.multiply(speed > 0 ? speed : 0);
        }
    }

    void step(float dt)
    {
        if (m_speed > 1)
        {
            // While moving, 1024 health drains every m_barTick ms. If more than two ticks have
            // built up, the timer resets instead of draining repeatedly.
            m_timer += xTms;
            if (m_timer > m_barTick)
            {
                m_timer -= m_barTick;
                if (m_timer > m_barTick)
                    m_timer = 0;
                m_health -= 1024;
                panel();
            }
        }

        Xvector v1, normal = m_collisionNormal;
        animate();

        /* Compute acceleration. */
        Xvector vel = m_vel;
        vel.m_z -= dt*9.80665f; // Vz -= t*g

        /*
            // drag
            Vf = 1/2 * C * R * A * V^2.
            C relates to shape (std 0.5..0.8, skydiver 1.0)
            A is frontal area of object
            R is density of air
            V is speed of object through the air.
        */
        /* Less drag close to the ground. */
        float drag = m_air < 1 ? 0.000004f : 0.00002f;
        // Drag is not allowed to slow a fall. Only horizontal speed and upward speed are damped.
        float vz0 = vel.m_z;
        vel.addMul(vel, -m_speed*m_speed*drag);
        if (vz0 < 0)
            vel.m_z = vz0; // keep falling speed
        addMul(vel, dt); // Vr += Vt * dt

        /* Test for ground intersection. */
        final float RATIO = 256*256;
        int xi = (int)(RATIO*m_x);
        int yi = (int)(RATIO*m_y);
        m_xi = xi;
        m_yi = yi;
        Tsquare square = m_terrain.load(xi, yi);

        /* Ground height, not bump height. */
        float groundZ = square.heightMesh(xi, yi)*I2F;
        m_elev = groundZ;
        float normalAngle = 0;
        m_air = m_z - groundZ;

        if (m_air <= 0)
        {
            normal.set(square.m_nx, square.m_ny, square.m_nz);
            normal.normalize(); // Vn
            float dot = vel.dotProduct(normal);

            if (dot < 0)        // if moving into the ground, push up skier
            {
                m_z = groundZ;

                /* Pitch from the ground height one unit ahead. */
                normalAngle = m_speed < 2 && !crashed() ? 0
                        : xAtan2(sampleHeight(0, 0x10000)*I2F - groundZ, 1);

                // Landing strength thresholds: 5 sets m_bounce, 9 plays a sound and above 40
                // crashes.
                float jump = CFR_GROUND*-dot;
                if (jump >= 9)
                    Xsound.playBackground("bounce");
                if (jump >= 5)
                    m_bounce = true;

                // Crash out if too high.
                if (jump > 40 && !crashed())
                    crash();

                /* Push up in normal direction. */
                vel.addMul(normal, jump);

                /* Strafe in the normal direction for ski turns. Axis of turn is
                Vr x Vn.
                */
                v1 = m_v1;
                // (N x V) x N is the part of the velocity along the ground plane. Negated and
                // normalized, it opposes sliding.
                v1.crossProduct(normal, vel);
                v1.crossProduct(v1, normal);
                v1.negate();
                v1.normalize();

                if (vel.m_x != 0 || vel.m_y != 0)
                {
                    /* Velocity's heading. */
                    float velHeading = xAtan2(-vel.m_x, vel.m_y);
                    m_velHeading = velHeading;
                    float turn = velHeading - m_heading;
                    // cos(90+turn) is -sin(turn). It is 0 with the skis along the velocity and
                    // magnitude 1 when they are sideways.
                    float cos = xCos(90 + turn);

                    float velRatio = cos < 0 ? -cos : cos;

                    /* Apply in direction of ski tip, no further than the velocity's heading. */
                    if (!CRASH || m_speed > 1)
                    {
                        float rate = 200*cos*dt;
                        // The turn rate is up to 200 degrees per second, capped at turn so the
                        // velocity never swings past the ski heading.
                        vel.rotate2d(xAbs(rate) > xAbs(turn) ? -turn : rate);
                    }

                    /* Crash out. */
                    if (CRASH)
                    {
                        // Landing more than about 45 degrees sideways with jump above 10 crashes.
                        // Otherwise the 0.1 minimum keeps some friction.
                        if (velRatio > 0.7f && jump > 10
                                && !crashed())
                        {
                            Xsound.playBackground("bounce");
                            crash();
                        }
                        else if (velRatio < 0.1f)
                            velRatio = 0.1f;
                    }

                    /* Push across, based on friction. */
                    vel.addMul(v1, velRatio*jump);
                }
            }
        }

        /* Check trees. */
        if (m_air < 2
                && square.m_trees.collision(xi - square.m_x,
                        yi - square.m_y, m_collisionNormal)
            )
        {
            normal = m_collisionNormal;
            float dot = vel.dotProduct(normal);
            if (dot < 0)
            {
                // The velocity's cosine against the normal, using the previous step's speed. Below
                // -0.7 the impact counts as head-on.
                boolean bankedImpact = dot/m_speed < -0.7f;

                /* Bounce off the trunk, harder on a head-on impact. */
                vel.addMul(normal, dot*(bankedImpact ? -CFR_TREE : -1.1f));
                if (!crashed())
                {
                    if (bankedImpact)
                    {
                        if (m_speed >= 10)
                            crash();
                    }
                    else if (m_speed >= 10)
                    {
                        // A fast glancing hit turns the skier to face the deflected velocity.
                        headingSet(xAtan2(-vel.m_x, vel.m_y));
                        crashAlmost();
                    }
                    if (m_speed >= 10)
                        Xsound.play("hit_tree");
                }
            }
        }

        /* Render. */
        float z = m_z+0.05f; // lift slightly above the ground

        /* Dampen pitch angle. */
        m_pitch = (1-dt)*m_pitch + dt*normalAngle;

        setXyz(m_x, m_y, z);
        shadow(z);

        m_speed = vel.magnitudeApprox();
    }

    private int sampleHeight(int sx, int sz)
    {
        // The 16.16 offsets become 8.8. Multiplying by the 8.8 cos and sin brings them back to
        // 16.16: at heading 0, sz 0x10000 gives 256*256 = 0x10000.
        sx >>= 8;
        sz >>= 8;
        int dx = sx * m_hcos - sz * m_hsin;
        int dz = sz * m_hcos + sx * m_hsin;
        Terrain terrain = m_terrain;
        return terrain.heightMeshI(m_xi + dx, m_yi + dz);
    }
}
