/*
 * Keeps children in a singly linked list threaded through Node.m_next, with its head in m_child.
 * Animation, lookup, rendering, skeletonize and bonify each recurse along this list. skeletonize
 * must run before bonify, since bonify multiplies by the m_inverse that skeletonize stores.
 */
package altaria.microedition.m3g;

public class Group extends Node {
	public Node m_child;
	Transform m_inverse;

	/**
	 * A node already in the list is ignored; any other node is appended at the tail.
	 */
	public void addChild( Node node ) {
		Node child = m_child;
		Node prev = null;
		while( child != null ) {
			if( child ==  node )	// check duplication
				return;
			prev = child;
			child = child.m_next;
		}
		node.m_next = null;
		if( prev == null )
			m_child = node;
		else
			prev.m_next = node;
	}
	
	@Override
	public void animate( final int timeMsec ) {
		super.animate( timeMsec );
		for( Node child=m_child; child != null; child=child.m_next ) 
			child.animate( timeMsec );
	}
	
	@Override
	void bonify( Transform t ) {
		for( Node child=m_child; child != null; child=child.m_next ) 
			child.bonify( child.cat( t ) );
		m_t.postMultiply( m_inverse );
	}
	
	@Override
	public Object3D find( int id ) {
		Object3D o = super.find( id );
		Node n = m_child;
		while( n != null && o == null ) {
			o = n.find( id );
			n = n.m_next;
		}
		return o;
	}

	/**
	 * An index past the end gives null, and a negative index gives the head.
	 */
	public Node getChild( int index ) {
		Node n = m_child;
		while( index-- > 0 && n != null )
			n = n.m_next;
		return n;
	}
	
	public int getChildCount() {
		Node n = m_child;
		int num = 0;
		if( n != null ) {
			while( n != null ) {
				n = n.m_next;
				num++;
			}
		}
		return num;
	}
	
	/**
	 * Does nothing if the node is absent. The removed node's m_next is left as it was.
	 */
	public void removeChild( Node node ) {
		Node child = m_child;
		Node prev = null;
		while( child != null ) {
			if( child ==  node ) {
				if( prev == null )
					m_child = node.m_next;
				else
					prev.m_next = node.m_next;
				break;
			}
			prev = child;
			child = child.m_next;
		}
	}
	
	@Override
	void render( Transform t, float alpha ) {
		Node child = m_child;
		for( child=m_child; child != null; child=child.m_next ) {
			if( child.m_enabled )
				child.render( child.cat(t), child.m_alpha*alpha );
		}
	}

	@Override
	void skeletonize() {
		Transform inverse = new Transform();
		inverse.set( m_t );
		inverse.invert();
		m_inverse = inverse;
		for( Node child=m_child; child != null; child=child.m_next ) 
			child.skeletonize();
	}
}
