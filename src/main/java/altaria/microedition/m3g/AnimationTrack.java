/*
 * Samples a keyframe sequence at a time in milliseconds and writes the interpolated orientation
 * quaternion or translation into a Node. It caches the last time and key index, so forward
 * playback resumes scanning from the previous key, and a jump back in time restarts at key 0.
 */
package altaria.microedition.m3g;

public class AnimationTrack extends Object3D {
	public static final int ORIENTATION = 268;
	public static final int TRANSLATION = 275;

	int m_propertyId;
	KeyframeSequence m_keyframe;
	AnimationController m_controller;
	AnimationTrack m_next;
	
	int m_cachei;
	int m_cachet = -1;

	void animate( int timeMsec, Node obj ) {
		int t = m_cachet;
		if( timeMsec == t )
			return;

		int cachei = m_cachei;
		int time = timeMsec;
		// The scan starts from the cached key only when time moves forward, because the keys are
		// stored in ascending time order.
		int i = time < t ? 0 : cachei;
		m_cachet = time;
		float[] v = m_keyframe.m_v;
		int n = v.length;
		int k = m_keyframe.m_componentCount + 1;
		
		// advance to the first keyframe not before time, stopping at the last one
		for( ;;) {
			if( time <= v[i] )
				break;
			i+=k;
			if( i>=n ) {
				i-=k;
				break;
			}
		}
		
		// If the first key is hit and there are more keys, use segment key0 to key1. With k=4,
		// time at or before v[0] gives i=4, and frac clamps to 0, which yields key 0's value.
		if( i == 0 && n > k )
			i = k;

		m_cachei = i;

		float t0, t1;
		t1 = v[i + 0];
		t0 = i-k<0 ? 0.0f : v[i-k+0];
		// For example, t0=100, t1=200 and time=150 give frac 0.5.
		float frac = (time-t0) / (t1-t0);
		frac = frac<0 ? 0 : frac>1 ? 1 : frac;

		// After this step v[i] is the first component of the current key, and v[i-k] is the same
		// component of the previous key.
		i++; 
		float a,b,c,d;
		switch( m_propertyId ) {
		case ORIENTATION:
			a=v[i]; b=v[i+1]; c=v[i+2]; d=v[i+3];
			if( i-k-1 >= 0 ) {
				a=lerp(frac,v[i-k],a); b=lerp(frac,v[i-k+1],b);
				c=lerp(frac,v[i-k+2],c); d=lerp(frac,v[i-k+3],d);
			}
			obj.setOrientationQuat( a, b, c, d );
			break;
		case TRANSLATION:
			a=v[i]; b=v[i+1]; c=v[i+2];
			if( i-k-1 >= 0 ) {
				a=lerp(frac,v[i-k],a); b=lerp(frac,v[i-k+1],b); c=lerp(frac,v[i-k+2],c);
			}
			obj.setTranslation( a, b, c );
			break;
		}
	}
	
	private static float lerp( float t, float x0, float x1 ) {
		return x0 + t * (x1-x0);
	}
}
