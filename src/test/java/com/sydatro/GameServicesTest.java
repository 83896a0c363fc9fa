/*
 * Tests the game services commands and their answers, which reach the engine as PostMessage calls
 * with ids in the 20s. Launching starts the sign-in screen for result. signIn answers that screen
 * with an account and clears the recorded calls, so each check sees only the calls made after
 * sign-in. The tests cover several behaviors: commands 11 and 12 start leaderboard and achievement
 * screens, 14 and 15 are answered with 22, requests made while signed out wait for sign-in, a
 * cancelled sign-in leaves the player signed out, and a signed-in account carries over to the next
 * activity.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

import standin.EngineShadow;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest
{
	@Test
	public void scoresReachTheLeaderboardAndRequestsWaitForSignIn() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		signIn(controller.get(), "ace");
		Host.command(13, "leaderboard_high_scores", 30);

		// After command -9999, a score of 90 and a command 17 request get no answer, even across a
		// stop and start.
		Host.command(-9999, "", 0);
		Host.command(13, "leaderboard_high_scores", 90);
		controller.pause().stop().start().resume();
		Host.command(17, "leaderboard_high_scores", 0);
		// Since the first sign-in, no command has sent a PostMessage with an id in the 20s.
		assertTrue(Host.callsStartingWith("PostMessage(2").isEmpty());

		signIn(controller.get(), "ace");
		// The second sign-in brings exactly 26 and then 24, both carrying 30, so the score of 90
		// does not appear.
		assertEquals(Arrays.asList("PostMessage(26, \"leaderboard_high_scores\", 30)", "PostMessage(24, \"leaderboard_high_scores\", 30)"), Host.callsStartingWith("PostMessage(2"));
		controller.pause().stop().destroy();
	}

	@Test
	public void achievementStepsAndUnlocksAreAnswered() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		signIn(controller.get(), "ace");

		Host.command(14, "achievement_first_win", 40);
		Host.command(15, "achievement_first_win", 0);
		Host.command(15, "achievement_unknown", 0);

		// Steps of 40 come back as 22 with 40, and the unlock comes back as 22 with 100. The
		// unknown achievement name sends nothing.
		assertEquals(Arrays.asList("PostMessage(22, \"achievement_first_win\", 40)", "PostMessage(22, \"achievement_first_win\", 100)"), Host.callsStartingWith("PostMessage(2"));
		controller.pause().stop().destroy();
	}

	@Test
	public void leaderboardAndAchievementScreensAreStartedForResult() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		ShadowActivity screens = shadowOf(controller.get());
		signIn(controller.get(), "ace");

		Host.command(11, "", 0);
		Intent all = screens.getNextStartedActivityForResult().intent;
		assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, all.getAction());
		// Empty text opens all leaderboards, with no leaderboard id extra.
		assertNull(all.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
		Host.command(11, "leaderboard_high_scores", 0);
		// A known leaderboard name is turned into the id carried by the extra.
		assertEquals("placeholder_leaderboard_high_scores", screens.getNextStartedActivityForResult().intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
		Host.command(11, "leaderboard_unknown", 0);
		Host.command(12, "", 0);
		assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, screens.getNextStartedActivityForResult().intent.getAction());
		// The unknown name started no screen, so the queue is empty after the achievements screen.
		assertNull(screens.getNextStartedActivityForResult());
		controller.pause().stop().destroy();
	}

	@Test
	public void aCancelledSignInStaysSignedOutWithoutAResolution() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		ShadowActivity screens = shadowOf(controller.get());
		IntentForResult signIn = screens.getNextStartedActivityForResult();

		screens.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		Host.command(15, "achievement_first_win", 0);

		// The failure log ends with code 12501, which comes from the cancelled result.
		assertTrue(Host.awaitCall("LogError(\"GameServicesPlugin::onConnectionFailed( ) message").endsWith(";code = 12501\")"));
		// The cancel starts neither a new screen nor an intent sender for a resolution, and the
		// unlock made while signed out brings no answer.
		assertNull(screens.getNextStartedActivityForResult());
		assertNull(screens.getLastIntentSenderRequest());
		assertTrue(Host.callsStartingWith("PostMessage(2").isEmpty());
		controller.pause().stop().destroy();
	}

	@Test
	public void aSignedInPlayerIsSignedInSilentlyByTheNextActivity() throws InterruptedException
	{
		ActivityController<egActivity> first = Host.launch();
		signIn(first.get(), "ace");
		first.pause().stop().destroy();

		ActivityController<egActivity> next = Robolectric.buildActivity(egActivity.class).setup();
		// The next activity starts no sign-in screen, yet its unlock is answered at once with 22
		// and 100.
		assertNull(shadowOf(next.get()).getNextStartedActivityForResult());
		Host.command(15, "achievement_first_win", 0);
		assertEquals(Arrays.asList("PostMessage(22, \"achievement_first_win\", 100)"), Host.callsStartingWith("PostMessage(2"));
		next.pause().stop().destroy();
	}

	/** Answers the sign-in screen that the activity started for result with the player's account. */
	private static void signIn(egActivity activity, String account)
	{
		ShadowActivity screens = shadowOf(activity);
		// The next screen started for result must be the sign-in screen, so any other screen
		// queued before it fails the test.
		IntentForResult screen = screens.getNextStartedActivityForResult();
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());
		// The calls are cleared before the result is delivered, so the calls made after sign-in
		// start from empty.
		EngineShadow.reset();
		screens.receiveResult(screen.intent, Activity.RESULT_OK, GoogleSignIn.signInScreenResult(activity, account));
	}
}
