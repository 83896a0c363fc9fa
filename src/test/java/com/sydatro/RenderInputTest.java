/*
 * Tests the RenderView's drawing calls and its input forwarding. On launch the engine gets
 * RenderInit, then directly RenderResize with the view's size, then frames. Destroy brings
 * RenderShutdown and clears IsValid. Touches reach the engine as TouchRegister and TouchRelease
 * keyed by pointer id rather than index, and the back key reaches it as KeyRegister and
 * KeyRelease. Before the surface exists, input is refused and nothing is forwarded.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import standin.EngineShadow;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class RenderInputTest
{
	@Test
	public void surfaceInitsSizesDrawsAndShutsDownOnTheGlThread() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		RenderView view = (RenderView)controller.get().getMainLayout().getChildAt(0);

		List<String> calls = EngineShadow.calls();
		// The resize call must directly follow init and carry the laid-out width and height.
		assertEquals("RenderResize(" + view.getWidth() + ", " + view.getHeight() + ")", calls.get(calls.indexOf("RenderInit()") + 1));
		assertTrue(view.getWidth() > 0);
		assertTrue(RenderView.IsValid.get());
		// Frames are drawn off the test thread, so the loop polls until three have been counted.
		while(EngineShadow.frames() < 3)
			Start.settle(10);

		controller.pause().stop().destroy();
		assertTrue(EngineShadow.calls().contains("RenderShutdown()"));
		assertFalse(RenderView.IsValid.get());
	}

	@Test
	public void touchesAndKeysReachTheEngineByPointerId() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		egActivity activity = controller.get();
		RenderView view = (RenderView)activity.getMainLayout().getChildAt(0);

		int count = EngineShadow.calls().size();
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// A pointer-down for index 1 carries the index in the action bits, and touch gives index 1
		// the id 7, so the engine must see 7.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		// The pointer-up for index 1 releases only id 7, and the final up releases id 0.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		// The back key, code 4, is reported on both down and up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertEquals(Arrays.asList("TouchRegister(0, 10.0, 20.0)", "TouchRegister(7, 30.0, 40.0)",
				"TouchRegister(0, 11.0, 21.0)", "TouchRegister(7, 31.0, 41.0)", "TouchRelease(7)", "TouchRelease(0)",
				"KeyRegister(4)", "KeyRelease(4)"), Host.callsAfter(count));
		controller.pause().stop().destroy();
	}

	@Test
	public void nothingIsForwardedBeforeTheSurface()
	{
		Start.prepareDevice();
		// Unlike setup(), this chain never calls visible(), so the test runs before any surface
		// exists.
		ActivityController<egActivity> controller = Robolectric.buildActivity(egActivity.class).create().start().resume();
		egActivity activity = controller.get();
		RenderView view = (RenderView)activity.getMainLayout().getChildAt(0);

		int count = EngineShadow.calls().size();
		// A touch that is not forwarded returns false.
		assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals(Arrays.asList(), Host.callsAfter(count));
		controller.pause().stop().destroy();
	}

	/** A touch with pointers 0 and 7 at the given x, y pairs. */
	private static MotionEvent touch(int action, float... xy)
	{
		// Each pointer uses two values, so for example four values give two pointers.
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for(int i = 0; i < pointers; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			// Ids go 0, 7, 14 and so on, which makes an id differ from its index for every pointer
			// after the first.
			properties[i].id = i * 7;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// After the coordinates, the arguments are metaState 0, buttonState 0, x and y precision
		// 1, and then device id, edge flags, source and flags, all 0.
		return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
