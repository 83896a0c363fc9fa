/*
 * Tests the commands that open a link (1) and share text (70), each sent through Host.command and
 * observed as the next activity started. Before each test the game services sign-in screen is
 * taken off the queue, so the checks see only the screens these commands start.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.EngineShadow;

@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest
{
	private ActivityController<egActivity> m_Controller;

	@Before
	public void launch() throws InterruptedException
	{
		m_Controller = Host.launch();
		// the sign-in screen of game services
		shadowOf(m_Controller.get()).getNextStartedActivity();
	}

	@After
	public void close()
	{
		m_Controller.pause().stop().destroy();
	}

	@Test
	public void openLinkViewsTheUrl()
	{
		// The link travels as the command's text, and the number is 0.
		Host.command(1, "https://example.com/game", 0);

		Intent view = shadowOf(m_Controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/game", view.getDataString());
	}

	@Test
	public void aLinkNoAppOpensIsLogged()
	{
		// With activity checking on, starting an intent that no app handles throws
		// ActivityNotFoundException. The command must log that exception to the engine and start
		// nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		Host.command(1, "nowhere:link", 0);

		assertNull(shadowOf(m_Controller.get()).getNextStartedActivity());
		assertTrue(EngineShadow.calls().stream().anyMatch(call -> call.startsWith("LogError(\"doOpenLink failed, error=android.content.ActivityNotFoundException")));
	}

	@Test
	public void shareTextOffersAChooserOfPlainText()
	{
		Host.command(70, "I scored 120", 0);

		Intent chooser = shadowOf(m_Controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent travels inside the chooser as its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("I scored 120", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
