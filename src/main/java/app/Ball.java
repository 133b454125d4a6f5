/*
 * Simulates a ball over the terrain, with its position held in the inherited vector fields. Each
 * step() adds gravity and speed-squared drag, moves the position, bounces off the terrain surface
 * and trees, and pushes the skier on contact. m_vel carries over between steps, and m_speed is the
 * previous step's speed, which drives both drag and spray. Spray particles are emitted only while
 * the ball's node is rendered.
 */
package app;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Node;

import terrain.Terrain;
import terrain.Tsquare;

import x.Xparticles;
import x.Xsound;
import x.Xvector;

public class Ball extends Xvector
{
    static final boolean SPRAY = true;

    /* Coefficient of restitution on ground/tree. */
    static final float CFR_GROUNDB = 1.25f;
    static final float CFR_TREEB = 1.5f;

    static final float m_drag = 0.000015f;
    static final float m_friction = 0.05f;

    float m_radius, m_ic;

    /* Direction of spin axis. */
    Xvector m_spinAxis;
    float m_spin, m_speed; // signed amount of spin
    Xparticles m_spray;
    Xvector m_v1, m_v2, m_vel;
    boolean m_bounce;
    Node m_node; // mesh 
    Skier m_player;
    Terrain m_terrain;

    public Ball(float radius, Node node, Skier player, Terrain terrain,
            Appearance ap)
    {
        m_node = node;
        m_player = player;
        m_radius = radius;
        m_ic = 180/(radius*6.2831855f);
        m_speed = 0;
        (m_spinAxis = new Xvector()).set(1,0,0);
        m_terrain = terrain;
        m_v1 = new Xvector();
        m_v2 = new Xvector();
        m_vel = new Xvector();
        m_spray = new Xparticles(SPRAY ? 60 : 0, ap, 8, 16384, xF2x(-9.80665f));
        m_spray.setAlpha(0.5f);
        m_spray.link();
        m_spray.update(0, 0, 0, 0);
    }

    private void spray()
    {
        Xparticles spray = m_spray;
        // m_speed still holds last step's value, so spray starts once the ball moved faster than 2
        // on the previous step.
        if (m_speed > 2)
        {
            Xvector vel = m_vel;
            int x = xF2x(vel.m_x) >> 1;
            int y = xF2x(vel.m_y) >> 1;
            // Each particle is launched with half the ball's velocity, plus a fixed upward offset
            // on z.
            int z = (xF2x(vel.m_z) >> 1) + 0x20000;
            int i = spray.m_i;
            // Particle count scales with frame time, e.g. 40 ms gives 5 particles.
            int n = xTms >> 3;
            for (int j=0; j<n; ++j)
            {
                // The particle array is a ring: the index wraps to 0 and overwrites the oldest
                // entries, and m_i keeps the position for the next call.
                if (++i >= spray.m_n)
                    i = 0;
                int dx = xRan()-0x8000;
                int dy = xRan()-0x8000;
                int dz = xRan()-0x8000;
                spray.set(i, dx >> 1, dy >> 1, dz >> 1,
                        x+dx, y+dy, z+dz);
            }
            spray.m_i = i;
        }
        spray.update(xTsec, m_x, m_y, m_z);
    }

    void step(float dt)
    {
        Xvector v1 = m_v1, v2 = m_v2;
        Xvector vel = m_vel;
        vel.m_z -= 9.80665f*dt; // add gravity
        // Drag uses the previous step's speed, e.g. speed 20 scales velocity by 1-400*0.000015 =
        // 0.994.
        vel.addMul(vel, -m_speed*m_speed*m_drag);
        addMul(vel, dt); // Vr += Vt * dt

        // World units are scaled by 65536 for integer terrain lookup, e.g. m_x 1.5 gives 98304.
        int xi = (int)(256*256*m_x);
        int yi = (int)(256*256*m_y);
        Tsquare square = m_terrain.load(xi, yi);
        final float EPSILON = 0.6f;
        // Lifting the contact height by 0.6 radius lets the ball sit partly sunk in the mesh.
        float groundZ = square.heightMesh(xi, yi)*I2F + m_radius*EPSILON;
        
        if (m_z < groundZ)    // if at ground, push up & bounce
        {
            v1.set(square.m_nx, square.m_ny, square.m_nz);
            v1.normalize();
            float dot = vel.dotProduct(v1);
            // Only velocity pointing into the ground is reflected; a ball already rising is left
            // alone.
            if (dot < 0)
            {
                /* Reflect velocity off the ground. */
                m_z = groundZ;
                // Adding -1.25*dot along the normal cancels the inward part and returns a quarter
                // of it, e.g. dot -8 gives bounce 10 and +2 outward.
                float bounce = -CFR_GROUNDB*dot;
                m_bounce = bounce > 5;
                vel.addMul(v1, bounce);

                /* Axis of rotation: N x V. */
                if (m_speed > 1)
                    m_spinAxis.crossProduct(v1, vel);

                /* Y axis of ball. */
                v2.crossProduct(m_spinAxis, v1);
                v2.negate();
                v2.normalize();
                vel.addMul(v2, bounce*m_friction);
            }
        }

        /* Check trees. */
        float dz = m_z - groundZ;
        // Trees are tested only within 3 units of the ground; collision writes the trunk normal
        // into v1, using coordinates relative to the square origin.
        if (dz < 3 && square.m_trees.collision(xi - square.m_x, yi - square.m_y, v1))
        {
            float dot = vel.dotProduct(v1);
            if (dot < 0)
                vel.addMul(v1, -dot*CFR_TREEB);
        }

        // v1 becomes the offset from the skier, and contact needs the ball 0 to 2 units above
        // them.
        v1.set(this);
        v1.subtract(m_player);
        if (v1.m_z > 0 && v1.m_z < 2)
        {
            v1.m_z = 0;
            if (v1.magnitudeApprox() <= m_radius + 0.6f)
            {
                v1.normalize(); // Vn
                float dot = vel.dotProduct(v1);
                if (dot < 0)
                {
                    float bounce = -CFR_TREEB*dot;
                    vel.addMul(v1, bounce);
                    if (!m_player.crashed())
                    {
                        /* Update player. */
                        float h0 = m_player.m_heading;
                        // The skier receives a quarter of the bounce in the opposite direction.
                        m_player.m_vel.addMul(v1, -0.25f*bounce);
                        m_player.headingSet(xAtan2(-m_player.m_vel.m_x,
                                m_player.m_vel.m_y));
                        float dh = h0 - m_player.m_heading;
                        // Wraps the heading change into -180..180, e.g. 170 to -170 gives 340,
                        // then -20.
                        if (dh > 180)
                            dh -= 360;
                        else if (dh < -180)
                            dh += 360;
                        // A turn under 5 degrees counts as a glancing touch and only plays the
                        // bounce sound.
                        if (dh > -5 && dh < 5)
                            bounce = 0;
                        if (bounce > 8)
                        {
                            Xsound.play("hit_tree");
                            m_player.crash();
                        }
                        else
                            Xsound.play("bounce");
                    }
                }
            }
        }
        
        // Stored for the next step's drag and spray checks.
        m_speed = vel.magnitudeApprox();
        m_node.setTranslation(m_x, m_y, m_z);
        
        if (m_node.isRenderingEnabled())
        {
            m_spray.m_mesh.setRenderingEnable(true);
            if (SPRAY)
                spray();
        }
        else
            m_spray.off();
    }

}
