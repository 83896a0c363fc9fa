/*
 * Static bridge between the Android activity and the native library loaded by init, with command
 * and message code tables shared with plugin classes. init must run first: it stores the activity
 * and application context, loads the library and only then calls NativeInit; close clears both
 * references again. The native declarations carry logging, input, render lifecycle and messages
 * into native code. The plain static methods serve assets, paths, locale and small private files,
 * and hand commands, quitting and music to the activity, posting each of those to the UI thread
 * with runOnUiThread.
 */
package com.sydatro;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public class NativeBridge
{
	/**
	 * Command codes are grouped in tens per feature; 40 and 41 equal the private constants
	 * NotificationPlugin registers, so a change to either value must be made in both classes.
	 */
	public static final int CF_OS_COMMAND_PREPARE_INTERSTITIAL = 80;
	public static final int CF_OS_COMMAND_SHOW_INTERSTITIAL = 81;

	public static final int CF_OS_COMMAND_AD_SHOW = 20;
	public static final int CF_OS_COMMAND_AD_HIDE = 21;
	public static final int CF_OS_COMMAND_AD_POPUP = 22;

	public static final int CF_OS_COMMAND_GC_PREPARE = 10;
	public static final int CF_OS_COMMAND_QUIT = 0;
	public static final int CF_OS_COMMAND_OPEN_URL = 1;
	public static final int CF_OS_COMMAND_GC_SHOW_LEADERBOARD = 11;
	public static final int CF_OS_COMMAND_GC_SHOW_ACHIEVEMENTS = 12;
	public static final int CF_OS_COMMAND_GC_REPORT_SCORE = 13;
	public static final int CF_OS_COMMAND_GC_REPORT_ACHIEVEMENT = 14;
	public static final int CF_OS_COMMAND_GC_UNLOCK_ACHIEVEMENT = 15;
	public static final int CF_OS_COMMAND_GC_REQUEST_ACHIEVEMENTS = 16;
	public static final int CF_OS_COMMAND_GC_REQUEST_LEADERBOARD = 17;

	public static final int CF_OS_COMMAND_IAP_RESTORE = 60;
	public static final int CF_OS_COMMAND_IAP_BUY_CONSUMABLE = 61;
	public static final int CF_OS_COMMAND_IAP_BUY_NON_CONSUMABLE = 62;
	public static final int CF_OS_COMMAND_IAP_REQUEST_PRICES = 63;

	public static final int CF_OS_COMMAND_START_ACCELEROMETER = 90;
	public static final int CF_OS_COMMAND_STOP_ACCELEROMETER = 91;

	public static final int CF_OS_COMMAND_SHARE_TEXT = 70;

	public static final int CF_OS_COMMAND_SCHEDULE_NOTIFICATION = 40;
	public static final int CF_OS_COMMAND_CANCEL_NOTIFICATION = 41;

	public static final int CF_OS_COMMAND_TAPJOY_START_OFFERWALL = 50;
	public static final int CF_OS_COMMAND_TAPJOY_TRIGGER_EVENT = 51;

	/**
	 * Game message codes are numbered independently of the command codes above, so values such as
	 * 0 and 40 occur in both sets.
	 */
	public static final int CF_GAME_MESSAGE_BACK_BUTTON = 0;
	public static final int CF_GAME_MESSAGE_DISPLAY_CHANGED = 1;
	public static final int CF_GAME_MESSAGE_SHOW_ERROR = 2;
	public static final int CF_GAME_MESSAGE_PAUSE_EVENT = 3;
	public static final int CF_GAME_MESSAGE_RESUME_EVENT = 4;
	public static final int CF_GAME_MESSAGE_MUTE = 5;
	public static final int CF_GAME_MESSAGE_UNMUTE = 6;

	public static final int CF_GAME_MESSAGE_RELOAD = 11;
	public static final int CF_GAME_MESSAGE_TOGGLE_FLAG = 12;
	public static final int CF_GAME_MESSAGE_TOGGLE_RENDER_FLAG = 13;
	public static final int CF_GAME_MESSAGE_SET_TIMESCALE = 14;
	public static final int CF_GAME_MESSAGE_SET_LANGUAGE = 15;

	public static final int CF_GAME_MESSAGE_TEST_ACHIEVEMENT = 20;
	public static final int CF_GAME_MESSAGE_CONNECTION_REPORT = 21;
	public static final int CF_GAME_MESSAGE_ACHIEVEMENT_REPORT = 22;
	public static final int CF_GAME_MESSAGE_ACHIEVEMENT_DATA = 23;
	public static final int CF_GAME_MESSAGE_LEADERBOARD_DATA = 24;
	public static final int CF_GAME_MESSAGE_LEADERBOARD_FRIEND_DATA = 25;
	public static final int CF_GAME_MESSAGE_LEADERBOARD_GLOBAL_DATA = 26;

	public final static int CF_GAME_MESSAGE_IAP_IMPOSSIBLE = 30;
	public final static int CF_GAME_MESSAGE_IAP_FAILED = 31;
	public final static int CF_GAME_MESSAGE_IAP_RESTORED = 32;
	public final static int CF_GAME_MESSAGE_IAP_SUCCEEDED = 33;
	public final static int CF_GAME_MESSAGE_IAP_RESTORING_OVER = 34;
	public final static int CF_GAME_MESSAGE_IAP_PRICES_INFO = 35;

	public final static int CF_GAME_MESSAGE_TAPJOY_POINTS = 40;
	public final static int CF_GAME_MESSAGE_TAPJOY_CLOSE = 41;
	public final static int CF_GAME_MESSAGE_TAPJOY_FAILED = 42;

	/**
	 * Set by init and cleared by close; methods that dereference them outside a try block throw
	 * NullPointerException in that window, while loadResource and the two file-value methods catch
	 * it and log instead.
	 */
	private static BaseActivity m_activity;
	private static Context m_context;

	/**
	 * The context is taken before the library load, and loadLibrary must come before NativeInit
	 * because a native method called before its library is loaded throws UnsatisfiedLinkError.
	 */
	static public void init(BaseActivity activity)
	{
		m_activity = activity;
		m_context = m_activity.getApplicationContext();

		System.loadLibrary("eg_native");

		NativeInit();
	}

	static public void close()
	{
		m_activity = null;
		m_context = null;
	}

	/**
	 * Sizes the buffer from available() and fills it with one read, trimming to the bytes actually
	 * read; for example available() of 100 with a read of 60 returns a 60-byte copy. Returns null
	 * for a zero size, a read of zero or less, or any exception, including a missing asset.
	 */
	static public byte[] loadResource(String filename)
	{
		byte[] clBuffer;
		int nSize;

		try (InputStream clStream = m_context.getAssets().open(filename, AssetManager.ACCESS_BUFFER))
		{
			int nResult;

			nSize = clStream.available();
			if (nSize != 0)
			{
				clBuffer = new byte[nSize];
				nResult = clStream.read(clBuffer, 0, nSize);

				if (nResult > 0)
				{
					if (nResult < nSize)
					{
						clBuffer = Arrays.copyOf(clBuffer, nResult);
					}

					return clBuffer;
				}
			}
		}
		catch (Exception e)
		{
			// Logging goes through the native LogError, so it only works once init has loaded the
			// library.
			LogError("Exception in loadResource(" + filename + "): " + e.toString());
		}

		return null;
	}

	public static native void LogError(String message);
	public static native void LogMessage(String message);
	public static native boolean GetDebugMode();

	public static native void KeyRegister(int key);
	public static native void KeyRelease(int key);
	public static native void TouchRegister(int id, float x, float y);
	public static native void TouchRelease(int id);
	public static native void ReportAccelerometer(float x, float y, float z);

	public static native void PostMessage(int message, String valueString, int valueInt);

	public static native void RenderInit();
	public static native void RenderShutdown();
	public static native void RenderResize(int width, int height);
	public static native void RenderFrame();
	public static native void RenderPause();
	public static native void RenderResume();
	public static native String GetConfigValue(String name);

	public static native void NativeInit();

	/**
	 * Returns as soon as the runnable is posted, before pluginCommand has run, and the value
	 * pluginCommand returns is discarded; the parameters are final so the anonymous runnable can
	 * capture them.
	 */
	static public void executeCommand(final int code, final String strValue, final int intValue)
	{
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// m_activity is read when the runnable runs, not when it is posted, so close must
				// not run between the two.
				m_activity.pluginCommand(code, strValue, intValue);
			}
		});
	}

	/**
	 * Joins the internal files directory and subFolder with a slash without creating anything; an
	 * empty subFolder leaves a trailing slash.
	 */
	static public String getAppPath(String subFolder)
	{
		return m_context.getFilesDir() + "/" + subFolder;
	}

	static public String getLocale()
	{
		// Only the language part of the default locale, for example "en" for English in the United
		// States, with no country.
		return Locale.getDefault().getLanguage();
	}

	static public void quitApp()
	{
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_activity.finish();
			}
		});
	}

	/**
	 * synchronized only serializes the posting; playback starts later on the UI thread, in posting
	 * order. stopMusic works the same way.
	 */
	static public synchronized void startMusic(final String filename, final boolean repeatMode)
	{
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_activity.startMusic(filename, repeatMode);
			}
		});
	}

	static public synchronized void stopMusic(final String filename)
	{
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_activity.stopMusic(filename);
			}
		});
	}

	/**
	 * Reads the private file named by key and turns each byte into one char, so ASCII values come
	 * back unchanged and other characters do not. A missing file or any other exception is logged
	 * and gives "".
	 */
	static public String getSecureValue(final String key)
	{
		StringBuilder result = new StringBuilder();

		try
		{
			FileInputStream in = m_activity.openFileInput(key);
			if(in == null)
				return "";

			// Reads in 1024-byte chunks until read reports end of stream with -1.
			byte[] buffer = new byte[1024];
			while(true)
			{
				int read = in.read(buffer);
				if(read == -1)
					break;

				for(int i = 0; i < read; i++)
					result.append((char)buffer[i]);
			}

			in.close();
		}
		catch(Exception e)
		{
			LogError("GetValue failed, exception: " + e);
			return "";
		}

		return result.toString();
	}

	/**
	 * MODE_PRIVATE replaces the whole file on each call; a null value or any I/O error is logged
	 * and swallowed, so the caller gets no failure signal.
	 */
	static public void setSecureValue(final String key, final String value)
	{
		try (FileOutputStream out = m_activity.openFileOutput(key, Context.MODE_PRIVATE))
		{
			out.write(value.getBytes());
		}
		catch(Exception e)
		{
			LogError("SetValue failed, exception: " + e);
		}
	}
}
