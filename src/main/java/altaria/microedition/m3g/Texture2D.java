package altaria.microedition.m3g;

/**
 * An image with its wrapping and filtering. AppView uploads it again only when m_update is set,
 * so every change sets it.
 */
public class Texture2D extends Transformable {
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int WRAP_CLAMP = 240;

	Image2D m_image;
	int m_wrapS = 241, m_wrapT = 241; // repeat
	int m_levelFilter = FILTER_BASE_LEVEL;
	int m_imageFilter = FILTER_NEAREST;

	Texture2D() {
	}

	public Texture2D(Image2D image) {
		setImage(image);
	}

	public void setImage(Image2D image) {
		m_image = image;
		m_update = true;
	}

	public void setBlendColor(int rgb) {
	}

	public void setBlending(int func) {
	}

	public void setWrapping(int wrapS, int wrapT) {
		m_wrapS = wrapS;
		m_wrapT = wrapT;
		m_update = true;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		m_levelFilter = levelFilter;
		m_imageFilter = imageFilter;
		m_update = true;
	}
}
