/*
 * Tests the banner and the interstitial that egActivity registers, reading the banner as the
 * second child of the main layout. Commands 20 and 21 show and hide the banner. Command 80 loads
 * the interstitial and 81 shows it, which appears as a started activity with the interstitial's
 * show action. Each test gets a fresh activity, and launch first takes the game services sign-in
 * screen off the started-activity queue so later checks see only ad screens.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest
{
	private ActivityController<egActivity> m_Controller;
	private ShadowActivity m_Screens;

	@Before
	public void launch() throws InterruptedException
	{
		m_Controller = Host.launch();
		m_Screens = shadowOf(m_Controller.get());
		// the sign-in screen of game services
		m_Screens.getNextStartedActivity();
	}

	@After
	public void close()
	{
		m_Controller.pause().stop().destroy();
	}

	@Test
	public void theBannerShowsOnceLoadedHidesAndFollowsPauseAndResume()
	{
		AdView banner = (AdView)m_Controller.get().getMainLayout().getChildAt(1);

		Host.command(20, "", 0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// A shown banner must also have a background set.
		assertTrue(banner.getBackground() != null);

		// While paused, a shown banner is both gone and paused, and resume restores both.
		m_Controller.pause();
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(banner.isPaused());
		m_Controller.resume();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertFalse(banner.isPaused());

		// Hiding pauses the banner as well as removing it from view.
		Host.command(21, "", 0);
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(banner.isPaused());
	}

	@Test
	public void aHiddenBannerStaysGoneThroughPauseAndResumeAndRunsWhenShownAgain()
	{
		AdView banner = (AdView)m_Controller.get().getMainLayout().getChildAt(1);
		Host.command(20, "", 0);
		Host.command(21, "", 0);

		// A hidden banner must neither reappear nor run after a pause and resume.
		m_Controller.pause().resume();

		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(banner.isPaused());

		// shown again, it runs again
		Host.command(20, "", 0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertFalse(banner.isPaused());
	}

	@Test
	public void theInterstitialShowsOnlyOnceLoadedAndReloadsWhenClosed()
	{
		// Without a load by command 80, showing starts no activity.
		Host.command(81, "", 0);
		assertNull(m_Screens.getNextStartedActivity());

		Host.command(80, "", 0);
		Host.command(81, "", 0);
		assertEquals(InterstitialAd.ACTION_SHOW, m_Screens.getNextStartedActivity().getAction());

		// closed by the player, the next one is loaded
		shadowOf(Looper.getMainLooper()).idle();
		// After the main looper runs the work left by the first show, command 81 must start the
		// show screen again.
		Host.command(81, "", 0);
		assertEquals(InterstitialAd.ACTION_SHOW, m_Screens.getNextStartedActivity().getAction());
	}
}
