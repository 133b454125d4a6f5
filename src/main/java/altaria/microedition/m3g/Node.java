/*
 * Base for scene-graph nodes, holding alpha, a rendering flag, a linked list of animation tracks
 * and a transform created when first needed. cat fills that single cached transform with this
 * node's composite transform, alone or appended to a given parent transform, and returns the same
 * instance each time, so a later cat overwrites an earlier result.
 */
package altaria.microedition.m3g;

public class Node extends Transformable {

	float m_alpha=1;
	boolean m_enabled=true;
	Transform m_t;
	AnimationTrack m_anim;
	Node m_next;

	public Node() {}
	@Override
	public void addAnimationTrack(AnimationTrack p) { p.m_next=m_anim; m_anim=p; }
	public void setPickingEnable(boolean on) {}
	public void animate(int time)
	{
		if (m_anim!=null) { for (AnimationTrack t=m_anim; t!=null; t=t.m_next) t.animate(time, this);}
	}
	Transform t()
	{
		if (m_t==null) m_t=new Transform();
		return m_t;		
	}
	Transform cat(Transform t)
	{
		t();
		if (t==null) {
			getCompositeTransform(m_t);
		}
		else {
			// Copies the parent matrix into the cache, then appends this node's own composite
			// transform.
			t.get(m_t.m);
			catCompositeTransform(m_t);
		}
		return m_t; 		
	}

	public boolean isRenderingEnabled() { return m_enabled; }
	public void setAlphaFactor(float f) { m_alpha=f; }
	public void setRenderingEnable(boolean m) { m_enabled=m; }
	public void setScope(int mask) {}

	void skeletonize() {}
	void bonify(Transform t0) {}
	void render(Transform t0, float alpha) {}

}
