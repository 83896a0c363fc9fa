// Stand-in for the native engine eg_native, which is not part of this layer: a Robolectric shadow
// of NativeBridge's native methods. It prints each call the Java layer makes into the engine and
// keeps it for tests to read; frames are counted, not printed.
package standin;

import com.sydatro.NativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(NativeBridge.class)
public class EngineShadow
{
	private static final List<String> s_Calls = new ArrayList<>();
	private static final AtomicInteger s_Frames = new AtomicInteger();

	/** The calls so far, each as name(arguments), strings quoted. */
	public static List<String> calls()
	{
		synchronized(s_Calls)
		{
			return new ArrayList<>(s_Calls);
		}
	}

	public static int frames()
	{
		return s_Frames.get();
	}

	public static void reset()
	{
		synchronized(s_Calls)
		{
			s_Calls.clear();
		}
		s_Frames.set(0);
	}

	private static void call(String name, Object... args)
	{
		StringBuilder call = new StringBuilder(name).append('(');
		for(int i = 0; i < args.length; i++)
		{
			if(i > 0)
				call.append(", ");
			call.append(args[i] instanceof String ? "\"" + args[i] + "\"" : String.valueOf(args[i]));
		}
		call.append(')');

		synchronized(s_Calls)
		{
			s_Calls.add(call.toString());
		}
		System.out.println("engine: " + call);
	}

	@Implementation
	protected static void NativeInit()
	{
		call("NativeInit");
	}

	@Implementation
	protected static void LogError(String message)
	{
		call("LogError", message);
	}

	@Implementation
	protected static void LogMessage(String message)
	{
		call("LogMessage", message);
	}

	@Implementation
	protected static boolean GetDebugMode()
	{
		call("GetDebugMode");
		return false;
	}

	@Implementation
	protected static void KeyRegister(int key)
	{
		call("KeyRegister", key);
	}

	@Implementation
	protected static void KeyRelease(int key)
	{
		call("KeyRelease", key);
	}

	@Implementation
	protected static void TouchRegister(int id, float x, float y)
	{
		call("TouchRegister", id, x, y);
	}

	@Implementation
	protected static void TouchRelease(int id)
	{
		call("TouchRelease", id);
	}

	@Implementation
	protected static void ReportAccelerometer(float x, float y, float z)
	{
		call("ReportAccelerometer", x, y, z);
	}

	@Implementation
	protected static void PostMessage(int message, String valueString, int valueInt)
	{
		call("PostMessage", message, valueString, valueInt);
	}

	@Implementation
	protected static void RenderInit()
	{
		call("RenderInit");
	}

	@Implementation
	protected static void RenderShutdown()
	{
		call("RenderShutdown");
	}

	@Implementation
	protected static void RenderResize(int width, int height)
	{
		call("RenderResize", width, height);
	}

	@Implementation
	protected static void RenderFrame()
	{
		s_Frames.incrementAndGet();
	}

	@Implementation
	protected static void RenderPause()
	{
		call("RenderPause");
	}

	@Implementation
	protected static void RenderResume()
	{
		call("RenderResume");
	}
}
