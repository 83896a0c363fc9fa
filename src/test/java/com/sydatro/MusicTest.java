/*
 * Tests music that the engine starts and stops through NativeBridge. A create listener on
 * ShadowMediaPlayer collects each MediaPlayer the code makes, so the test can follow their states.
 * A looping track pauses and resumes with the activity, a non-looping one ends on pause, and
 * starting a track that is already playing creates no new player. A missing file is reported as a
 * LogError.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.ArrayList;
import java.util.List;

import standin.EngineShadow;

@RunWith(RobolectricTestRunner.class)
public class MusicTest
{
	@Test
	public void musicPlaysStopsAndFollowsPauseAndResume() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		final List<MediaPlayer> players = new ArrayList<>();
		// The listener is set after launch, so only players made by the calls below are collected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		NativeBridge.startMusic("theme.ogg", true);
		NativeBridge.startMusic("click.ogg", false);
		// The players are checked only after the main looper is idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, players.size());
		MediaPlayer theme = players.get(0);
		MediaPlayer click = players.get(1);
		assertEquals(State.STARTED, shadowOf(theme).getState());
		assertTrue(theme.isLooping());
		assertEquals(State.STARTED, shadowOf(click).getState());

		controller.pause();
		assertEquals(State.PAUSED, shadowOf(theme).getState());
		// The non-looping player is ended rather than paused, so resume does not restart it.
		assertEquals(State.END, shadowOf(click).getState());
		controller.resume();
		assertEquals(State.STARTED, shadowOf(theme).getState());

		// Starting the playing theme again must add no player and keep the existing one playing.
		NativeBridge.startMusic("theme.ogg", true);
		assertEquals(2, players.size());
		assertEquals(State.STARTED, shadowOf(theme).getState());

		NativeBridge.stopMusic("theme.ogg");
		// Stopping by name ends the player.
		assertEquals(State.END, shadowOf(theme).getState());
		controller.pause().stop().destroy();
	}

	@Test
	public void aMissingFileIsLogged() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();

		NativeBridge.startMusic("missing.ogg", true);

		assertTrue(EngineShadow.calls().stream().anyMatch(call -> call.startsWith("LogError(\"startMusic failed, error=java.io.FileNotFoundException")));
		controller.pause().stop().destroy();
	}
}
