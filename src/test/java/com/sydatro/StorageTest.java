/*
 * Launches egActivity through Host and checks, through NativeBridge, resource loading (present and
 * missing), the path under the files directory, the locale, overwriting and reading stored values,
 * and that quitApp finishes the activity.
 */
package com.sydatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
	@Test
	public void assetsPathsLocaleValuesAndQuit() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		egActivity activity = controller.get();

		assertArrayEquals("level 1: 3 walls, 2 doors\n".getBytes(StandardCharsets.US_ASCII), NativeBridge.loadResource("level.dat"));
		assertNull(NativeBridge.loadResource("missing.dat"));
		assertEquals(activity.getFilesDir() + "/saves", NativeBridge.getAppPath("saves"));
		// Locale.FRANCE is fr_FR, but getLocale is expected to give only the language part, "fr".
		Locale.setDefault(Locale.FRANCE);
		assertEquals("fr", NativeBridge.getLocale());

		NativeBridge.setSecureValue("best", "1200");
		assertEquals("1200", NativeBridge.getSecureValue("best"));
		NativeBridge.setSecureValue("best", "90");
		assertEquals("90", NativeBridge.getSecureValue("best"));
		assertEquals("", NativeBridge.getSecureValue("never-set"));

		NativeBridge.quitApp();
		// The main looper's queued work is run before isFinishing is checked, since quitApp may
		// hand its work to the main thread instead of finishing at once.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
	}
}
