package altaria.microedition.m3g;

/**
 * Playback settings read by the Loader.
 */
public class AnimationController extends Object3D {
	float m_speed, m_weight;
	int m_activeIntervalStart, m_activeIntervalEnd;
	float m_referenceSequenceTime;
	int m_referenceWorldTime;
}
