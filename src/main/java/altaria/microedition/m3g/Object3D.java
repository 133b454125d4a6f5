/*
 * Base for loaded objects, holding a user ID and a user object; find matches only this object's
 * own ID, and addAnimationTrack does nothing unless a subclass overrides it.
 */
package altaria.microedition.m3g;

public class Object3D
{
	static final boolean DEBUG=false;
	int m_id;
	Object m_object;

	boolean m_update;
	int m_init;

	public Object3D() {}
	public Object3D find(int id) { return m_id==id ? this : null; }
	public int getUserID() { return m_id; }
	public Object getUserObject() { return m_object; }
	public void addAnimationTrack(AnimationTrack track) {}

	public void setUserID(int i) { m_id=i; }
	public void setUserObject(Object o) { m_object=o; }

	Object m_impl;

}
