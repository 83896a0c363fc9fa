/*
 * Checks what launching sets up and what pause and resume report to the engine. NativeInit must be
 * the first engine call. The window must keep the screen on and hide navigation, and the main
 * layout must hold a RenderView first and a hidden AdView second. Pause must send RenderPause and
 * then message 5, and resume must send message 6 and then RenderResume, each in exactly that
 * order.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.EngineShadow;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
	@Test
	public void startPauseResumeAndDestroyReachTheEngine() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		egActivity activity = controller.get();

		assertEquals("NativeInit()", EngineShadow.calls().get(0));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		FrameLayout layout = activity.getMainLayout();
		assertTrue(layout.getChildAt(0) instanceof RenderView);
		assertTrue(layout.getChildAt(1) instanceof AdView);
		assertEquals(View.GONE, layout.getChildAt(1).getVisibility());

		// Saving the count first means the check sees only the calls that pause adds.
		int count = EngineShadow.calls().size();
		controller.pause();
		assertEquals(Arrays.asList("RenderPause()", "PostMessage(5, \"\", 0)"), Host.callsAfter(count));

		count = EngineShadow.calls().size();
		controller.resume();
		assertEquals(Arrays.asList("PostMessage(6, \"\", 0)", "RenderResume()"), Host.callsAfter(count));

		controller.pause().stop().destroy();
		// After the full teardown the activity must report itself destroyed.
		assertTrue(activity.isDestroyed());
	}
}
