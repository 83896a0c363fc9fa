// Stand-in for the device's GL thread: a Robolectric shadow of GLSurfaceView that runs its renderer
// on a thread of its own, without drawing. The surface is created and sized once the view is
// attached, laid out and resumed; frames follow while it is resumed; queued events run on that
// thread, paused or not.
package standin;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

@Implements(GLSurfaceView.class)
public class GLThreadShadow extends ShadowSurfaceView
{
	private static final List<GLThreadShadow> s_Running = new ArrayList<>();

	@RealObject
	private GLSurfaceView m_View;

	private final Object m_Lock = new Object();
	private final List<Runnable> m_Events = new ArrayList<>();
	private GLSurfaceView.Renderer m_Renderer;
	private Thread m_Thread;
	private boolean m_bAttached;
	private boolean m_bResumed;
	private boolean m_bExit;
	private boolean m_bCreated;
	private int m_Width;
	private int m_Height;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		m_Renderer = renderer;
		// Unlike GLSurfaceView, which throws IllegalStateException when setRenderer is called a
		// second time, this stub starts another thread each time.
		m_Thread = new Thread(this::run, "GLThread");
		m_Thread.setDaemon(true);
		synchronized(s_Running)
		{
			s_Running.add(this);
		}
		m_Thread.start();
	}

	@Implementation
	protected void onAttachedToWindow()
	{
		update(() -> m_bAttached = true);
	}

	@Implementation
	protected void onDetachedFromWindow()
	{
		// Ends the thread without waiting for it, whereas GLSurfaceView waits for its GL thread to
		// exit.
		update(() -> m_bExit = true);
	}

	@Implementation
	protected void onPause()
	{
		update(() -> m_bResumed = false);
	}

	@Implementation
	protected void onResume()
	{
		update(() -> m_bResumed = true);
	}

	@Implementation
	protected void queueEvent(Runnable event)
	{
		update(() -> m_Events.add(event));
	}

	public static void reset()
	{
		synchronized(s_Running)
		{
			for(GLThreadShadow shadow : s_Running)
				shadow.update(() -> shadow.m_bExit = true);
			s_Running.clear();
		}
	}

	private void update(Runnable change)
	{
		synchronized(m_Lock)
		{
			change.run();
			m_Lock.notifyAll();
		}
	}

	private void run()
	{
		try
		{
			while(true)
			{
				Runnable event = null;
				boolean create = false;
				boolean resize = false;
				synchronized(m_Lock)
				{
					if(m_bExit)
						return;

					if(!m_Events.isEmpty())
					{
						event = m_Events.remove(0);
					}
					else if(m_bAttached && m_bResumed && m_View.getWidth() > 0 && m_View.getHeight() > 0)
					{
						create = !m_bCreated;
						m_bCreated = true;
						resize = m_View.getWidth() != m_Width || m_View.getHeight() != m_Height;
						m_Width = m_View.getWidth();
						m_Height = m_View.getHeight();
					}
					else
					{
						m_Lock.wait(16);
						continue;
					}
				}

				if(event != null)
				{
					event.run();
					continue;
				}
				if(create)
					m_Renderer.onSurfaceCreated(null, null);
				if(resize)
					m_Renderer.onSurfaceChanged(null, m_Width, m_Height);
				m_Renderer.onDrawFrame(null);

				synchronized(m_Lock)
				{
					m_Lock.wait(16);
				}
			}
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
