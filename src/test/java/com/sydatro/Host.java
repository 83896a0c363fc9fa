package com.sydatro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.EngineShadow;
import standin.Store;
import standin.Start;

/** Launches egActivity on the prepared device, as the start does, and waits on the engine's calls. */
final class Host
{
	/** The store of the last launch. */
	static Store store;

	/**
	 * Each launch prepares a new device and store. It returns only once the render surface has
	 * been sized.
	 */
	static ActivityController<egActivity> launch() throws InterruptedException
	{
		store = Start.prepareDevice();
		ActivityController<egActivity> controller = Robolectric.buildActivity(egActivity.class).setup();
		awaitCall("RenderResize(");
		return controller;
	}

	/** Runs the main looper until the engine has been called with a call starting so; returns it. */
	static String awaitCall(String prefix) throws InterruptedException
	{
		// 300 rounds of 10 ms give up after about 3 s and fail, listing the calls seen.
		for(int i = 0; i < 300; i++)
		{
			List<String> found = callsStartingWith(prefix);
			if(!found.isEmpty())
				return found.get(0);
			Start.settle(10);
		}
		fail("the engine was not called with " + prefix + "; calls: " + EngineShadow.calls());
		// Not reached, because fail throws.
		return null;
	}

	/** The engine's command, as it sends it, run through to its end on the main looper. */
	static void command(int id, String text, int number)
	{
		NativeBridge.executeCommand(id, text, number);
		// Idling runs the work that the command posted, so its effects are visible on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine's calls so far that start so, in order. */
	static List<String> callsStartingWith(String prefix)
	{
		List<String> found = new ArrayList<>();
		for(String call : EngineShadow.calls())
		{
			if(call.startsWith(prefix))
				found.add(call);
		}
		return found;
	}

	/**
	 * These are the calls after the first count calls. count must not exceed the number of calls
	 * so far.
	 */
	static List<String> callsAfter(int count)
	{
		List<String> calls = EngineShadow.calls();
		return calls.subList(count, calls.size());
	}
}
