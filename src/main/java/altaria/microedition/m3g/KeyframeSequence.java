package altaria.microedition.m3g;

public class KeyframeSequence extends Object3D {
	int m_interpolation;
	int m_componentCount;
	int m_repeatMode;
	int m_duration;
	int m_keyframeCount;
	int m_validRangeFirst;
	int m_validRangeLast;
	
	/**
	 * data is organized as { time, v0, v1, ... , vn } x 0..keyframeCount
	 */
	float[] m_v;

	KeyframeSequence() {
	}

	/**
	 * data is organized as { time, v0, v1, ... , vn } x 0..keyframeCount
	 */
	public KeyframeSequence( int keyframeCount, int componentCount, int interpolation ) {
		m_interpolation = interpolation;
		m_componentCount = componentCount;
		m_keyframeCount = keyframeCount;
		// Example: 3 keys of 4 components need 15 floats; times must ascend for AnimationTrack's
		// search.
		m_v = new float[ keyframeCount * (componentCount+1) ];
	}
}
