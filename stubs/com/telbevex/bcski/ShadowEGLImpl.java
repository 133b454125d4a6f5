package com.telbevex.bcski;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the GPU, which this machine does not have: EGL hands out a context whose GL calls
 * do nothing, and no window surface, since Robolectric's surface holder has no Surface. The other
 * EGL and GL calls return defaults, so every frame runs through the real code and draws nothing.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGLImpl {
	@Implementation
	protected EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		Class<?> impl = ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.google.android.gles_jni.EGLContextImpl");
		return (EGLContext) ReflectionHelpers.callConstructor(impl, ClassParameter.from(long.class, 1L));
	}

	@Implementation
	protected EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
		return null;
	}
}
