/*
 * Surface view hosting a native OpenGL ES 2 renderer. init picks the surface format, installs a
 * context factory asking for an ES 2 context and a config chooser, then the Renderer that forwards
 * surface creation, resize and each frame to native calls on the GL thread. The static IsValid
 * flag turns true after native RenderInit and false at shutdown, and gates touch and key
 * forwarding from the UI thread. WaitShutdown queues ShutDown onto the GL thread and blocks on
 * SignalDestroyed until ShutDown notifies it.
 */
package com.sydatro;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class RenderView extends GLSurfaceView
{
	/**
	 * Static and atomic because the GL thread writes it while the UI thread reads it, and it is
	 * shared by every instance.
	 */
	public static AtomicBoolean IsValid = new AtomicBoolean(false);
	/**
	 * Monitor used only by WaitShutdown to wait and by ShutDown to notify.
	 */
	public static final Object SignalDestroyed = new Object();

	private Renderer m_Renderer;

	public RenderView(Context context)
	{
		super(context);
		// Defaults to an opaque surface needing no depth or stencil bits.
		init(false, 0, 0);
	}

	public RenderView(Context context, boolean translucent, int depth, int stencil)
	{
		super(context);
		init(translucent, depth, stencil);
	}

	private void init(boolean translucent, int depth, int stencil)
	{
		if (translucent)
		{
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		setEGLContextFactory(new RenderView.ContextFactory());
		// Translucent surfaces need exactly 8 bits per channel with alpha, opaque ones exactly RGB
		// 565 with no alpha.
		setEGLConfigChooser(translucent ? new RenderView.ConfigChooser(8, 8, 8, 8, depth, stencil) : new RenderView.ConfigChooser(5, 6, 5, 0, depth, stencil));
		// GLSurfaceView requires the EGL factory and chooser to be set before setRenderer, which
		// starts the GL thread.
		setRenderer(m_Renderer = new Renderer());
	}

	/**
	 * Meant to run on the GL thread: it clears IsValid before native shutdown so input stops being
	 * forwarded first, then wakes the thread waiting in WaitShutdown.
	 */
	public void ShutDown()
	{
		IsValid.set(false);
		NativeBridge.RenderShutdown();

		try
		{
			synchronized (SignalDestroyed)
			{
				SignalDestroyed.notifyAll();
			}
		}
		catch(Exception e)
		{
			NativeBridge.LogError("Exception thrown: " + e);
		}
	}

	public void WaitShutdown()
	{
		// Returns without waiting when the renderer never initialized or was already shut down.
		if (IsValid.get() == false)
		{
			return;
		}

		try
		{
			synchronized (SignalDestroyed)
			{
				// run the shutdown on the render thread and wait for its signal; queued while the
				// lock is held, so the signal cannot come before the wait
				this.queueEvent(
						new Runnable()
						{
							public void run()
							{
								ShutDown();
							}
						});

				SignalDestroyed.wait();
			}
		}
		catch(Exception e)
		{
			NativeBridge.LogError("Exception thrown: " + e);
		}
	}

	/**
	 * Loops because several EGL errors can be pending; each is logged in hex until EGL_SUCCESS.
	 */
	private static void checkEglError(String prompt, EGL10 egl)
	{
		int error = egl.eglGetError();
		while(error != EGL10.EGL_SUCCESS)
		{
			NativeBridge.LogError(String.format("%s: EGL error: 0x%x", prompt, error));
			error = egl.eglGetError();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (IsValid.get() == false)
			return false;

		if (m_Renderer == null)
			return false;

		int action = event.getAction();
		// The action packs the code in the low byte and the pointer index above it: 0x0106 gives
		// code 6, ACTION_POINTER_UP, for pointer index 1.
		int actionCode = (action & MotionEvent.ACTION_MASK);
		int index = ((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);

		switch (actionCode)
		{
			case MotionEvent.ACTION_DOWN:
				// ACTION_DOWN is the first pointer to touch, so it always sits at index 0.
				NativeBridge.TouchRegister(event.getPointerId(0), event.getX(), event.getY());
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				NativeBridge.TouchRelease(event.getPointerId(0));
				return true;

			case MotionEvent.ACTION_MOVE:
				// Move events carry every active pointer, so each current position is sent again
				// through TouchRegister.
				for(int i=0; i<event.getPointerCount(); i++)
				{
					NativeBridge.TouchRegister(event.getPointerId(i), event.getX(i), event.getY(i));
				}
				return true;

			case MotionEvent.ACTION_POINTER_DOWN:
				NativeBridge.TouchRegister(event.getPointerId(index), event.getX(index), event.getY(index));
				return true;

			case MotionEvent.ACTION_POINTER_UP:
				// Only the pointer that lifted is released; the others stay registered.
				NativeBridge.TouchRelease(event.getPointerId(index));
				return true;
		}

		return false;
	}

	/**
	 * Returning false lets the key event continue to other handlers after it has been forwarded;
	 * onKeyDown does the same.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (IsValid.get() == false)
			return false;

		NativeBridge.KeyRelease(keyCode);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (IsValid.get() == false)
			return false;

		NativeBridge.KeyRegister(keyCode);
		return false;
	}

	private static class ContextFactory implements EGLContextFactory
	{
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
		{
			checkEglError("Before eglCreateContext", egl);
			// Asks for client version 2 so the context matches the ES2-renderable configs the
			// chooser selects.
			int[] attrs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrs);
			checkEglError("After eglCreateContext", egl);
			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			egl.eglDestroyContext(display, context);
		}
	}

	private static class ConfigChooser implements EGLConfigChooser
	{
		private static int EGL_OPENGL_ES2_BIT = 0x0004;
		private static int[] s_configAttribs2 =
				{
						EGL10.EGL_RED_SIZE, 4,
						EGL10.EGL_GREEN_SIZE, 4,
						EGL10.EGL_BLUE_SIZE, 4,
						EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
						EGL10.EGL_NONE
				};

		/**
		 * Calls eglChooseConfig twice, first to count matches and then to fill an array of that
		 * size; the minimal attributes only require 4 bits per colour and ES2 support, and the
		 * exact filtering happens afterwards.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			int[] num_config = new int[1];
			egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
			int numConfigs = num_config[0];

			if(numConfigs <= 0)
				throw new IllegalArgumentException("No configs match configSpec");

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

			return chooseConfig(egl, display, configs);
		}

		/**
		 * Takes the first config with at least the requested depth and stencil and exactly the
		 * requested colour and alpha sizes, returning null if none fits. For the opaque chooser
		 * with depth 16, an RGB 565 config with depth 24 is accepted, while an RGBA 8888 one is
		 * skipped.
		 */
		EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,EGLConfig[] configs)
		{
			for(EGLConfig config : configs)
			{
				int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
				int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
				if((d >= mDepthSize) && (s >= mStencilSize))
				{
					int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
					int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
					int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
					int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
					if((r == mRedSize) && (g == mGreenSize)	&& (b == mBlueSize) && (a == mAlphaSize))
					{
						return config;
					}
				}
			}

			return null;
		}

		/**
		 * Reuses mValue as the out-parameter and treats an attribute EGL cannot report as 0.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
		{
			if(egl.eglGetConfigAttrib(display, config, attribute, mValue))
				return mValue[0];

			return 0;
		}

		ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
		{
			mRedSize = r;
			mGreenSize = g;
			mBlueSize = b;
			mAlphaSize = a;
			mDepthSize = depth;
			mStencilSize = stencil;
		}

		private int[] mValue = new int[1];
		private int mRedSize;
		private int mGreenSize;
		private int mBlueSize;
		private int mAlphaSize;
		private int mDepthSize;
		private int mStencilSize;
	}

	/**
	 * Its callbacks run on the GL thread, so every native render call happens there.
	 */
	private static class Renderer implements GLSurfaceView.Renderer
	{
		@Override
		public void onDrawFrame(GL10 gl)
		{
			NativeBridge.RenderFrame();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			NativeBridge.RenderResize(width, height);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			NativeBridge.RenderInit();
			// Set only after RenderInit returns, so no input is forwarded before the native
			// renderer is initialized.
			RenderView.IsValid.set(true);
		}
	}
}
