/*
 * Bridge to the native library eg_native: message ids sent to native code through PostMessage,
 * command ids native code passes to executeCommand, the native method declarations, and static
 * helpers that native code calls. The static context and activity must be set before any helper
 * runs. Helpers that touch the activity's UI post a Runnable to the UI thread so they can be
 * called from any thread. Secure values are kept as private files named by their key.
 */
package com.sydatro;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class egNative {
    //================================= CONSTANTS =================================//
    // Messages from Java to Native
    public static final int CF_GAME_MESSAGE_BACK_BUTTON      = 0;
    public static final int CF_GAME_MESSAGE_DISPLAY_CHANGED  = 1;
    public static final int CF_GAME_MESSAGE_SHOW_ERROR       = 2;
    public static final int CF_GAME_MESSAGE_PAUSE_EVENT      = 3;
    public static final int CF_GAME_MESSAGE_RESUME_EVENT     = 4;
    public static final int CF_GAME_MESSAGE_MUTE             = 5;
    public static final int CF_GAME_MESSAGE_UNMUTE           = 6;
    public static final int CF_GAME_MESSAGE_CUSTOM           = 10;
    public static final int CF_GAME_MESSAGE_RELOAD           = 11;
    public static final int CF_GAME_MESSAGE_TOGGLE_FLAG      = 12;
    public static final int CF_GAME_MESSAGE_TOGGLE_RENDER_FLAG = 13;
    public static final int CF_GAME_MESSAGE_SET_TIMESCALE    = 14;
    public static final int CF_GAME_MESSAGE_SET_LANGUAGE     = 15;

    public static final int CF_GAME_MESSAGE_TEST_ACHIEVEMENT = 20;
    public static final int CF_GAME_MESSAGE_CONNECTION_REPORT   = 21;
    public static final int CF_GAME_MESSAGE_ACHIEVEMENT_REPORT  = 22;
    public static final int CF_GAME_MESSAGE_ACHIEVEMENT_DATA    = 23;
    public static final int CF_GAME_MESSAGE_LEADERBOARD_DATA    = 24;
    public static final int CF_GAME_MESSAGE_LEADERBOARD_FRIEND_DATA = 25;
    public static final int CF_GAME_MESSAGE_LEADERBOARD_GLOBAL_DATA = 26;

    public static final int CF_GAME_MESSAGE_IAP_IMPOSSIBLE = 30;
    public static final int CF_GAME_MESSAGE_IAP_FAILED = 31;
    public static final int CF_GAME_MESSAGE_IAP_RESTORED = 32;
    public static final int CF_GAME_MESSAGE_IAP_SUCCEEDED = 33;
    public static final int CF_GAME_MESSAGE_IAP_RESTORING_OVER = 34;

    public static final int CF_GAME_MESSAGE_TAPJOY_POINTS = 40;
    public static final int CF_GAME_MESSAGE_TAPJOY_CLOSE = 41;
    public static final int CF_GAME_MESSAGE_TAPJOY_FAILED = 42;

    // Commands from Native to Java
    public static final int CF_OS_COMMAND_QUIT                  = 0;
    public static final int CF_OS_COMMAND_OPEN_URL              = 1;
    public static final int CF_OS_COMMAND_GC_PREPARE            = 10;
    public static final int CF_OS_COMMAND_GC_SHOW_LEADERBOARD   = 11;
    public static final int CF_OS_COMMAND_GC_SHOW_ACHIEVEMENTS  = 12;
    public static final int CF_OS_COMMAND_GC_REPORT_SCORE       = 13;
    public static final int CF_OS_COMMAND_GC_REPORT_ACHIEVEMENT = 14;
    public static final int CF_OS_COMMAND_GC_UNLOCK_ACHIEVEMENT = 15;
    public static final int CF_OS_COMMAND_GC_REQUEST_ACHIEVEMENTS = 16;
    public static final int CF_OS_COMMAND_GC_REQUEST_LEADERBOARD  = 17;

    public static final int CF_OS_COMMAND_TRACK_PAGE               = 30;
    public static final int CF_OS_COMMAND_TRACK_EVENT              = 31;

    public static final int CF_OS_COMMAND_AD_SHOW                  = 20;
    public static final int CF_OS_COMMAND_AD_HIDE                  = 21;
    public static final int CF_OS_COMMAND_AD_POPUP                 = 22;

    public static final int CF_OS_COMMAND_IAP_RESTORE              = 60;
    public static final int CF_OS_COMMAND_IAP_BUY_CONSUMABLE       = 61;
    public static final int CF_OS_COMMAND_IAP_BUY_NON_CONSUMABLE   = 62;

    public static final int CF_OS_COMMAND_TAPJOY_TRIGGER_EVENT   = 51;

    public static final int CF_OS_COMMAND_SCHEDULE_NOTIFICATION = 40;
    public static final int CF_OS_COMMAND_CANCEL_NOTIFICATION = 41;

    public static final int CF_OS_COMMAND_SHARE_TEXT        = 70;

    public static final int CF_OS_COMMAND_PREPARE_INTERSTITIAL = 80;
    public static final int CF_OS_COMMAND_SHOW_INTERSTITIAL = 81;

    public static final int CF_OS_COMMAND_START_ACCELEROMETER = 90;
    public static final int CF_OS_COMMAND_STOP_ACCELEROMETER = 91;

    //================================= NATIVE METHODS =================================//
    static
    {
        // Runs once, the first time the class is used, so the library is loaded before any native
        // method can be called.
        System.loadLibrary("eg_native");
    }

    public static native void LogMessage(String msg);
    public static native void LogError(String msg);

    public static native void RenderInit();
    public static native void RenderFrame();
    public static native void RenderResize(int width, int height);
    public static native void RenderPause();
    public static native void RenderResume();
    public static native void RenderShutdown();

    public static native void TouchRegister(int touchID, float x, float y);
    public static native void TouchRelease(int touchID);

    public static native void ReportAccelerometer(float x, float y, float z);

    public static native void PostMessage(int message_id, String strValue, int intValue);
    public static native String GetConfigValue(String config_name);
    public static final native boolean GetDebugMode();

    public static native void KeyRegister(final int keyCode);
    public static native void KeyRelease(final int keyCode);

    //================================= VARIABLES =================================//
    public static Context      context  = null;
    public static egActivity   activity = null;

    //================================= UTIL FUNCTIONS =================================//
    public static byte[] loadResource(String resource_name)
    {
        byte[] res = null;
        try (InputStream inputStream = context.getAssets().open(resource_name, AssetManager.ACCESS_BUFFER))
        {
            // The asset size is taken from available(); a zero-length asset returns null, just
            // like a missing asset or a failed read.
            int len = inputStream.available();
            if (len == 0)
            {
                return res;
            }
            res = new byte[len];
            inputStream.read(res, 0, len);
        }
        catch(Exception e)
        {
            res = null;
        }
        return res;
    }

    public static void executeCommand(final int code, final String strValue, final int intValue)
    {
        // Posts to the UI thread, so when called from another thread it returns before the command
        // runs.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activity.pluginCommand(code, strValue, intValue);
            }
        }
        );
    }

    public static String getAppPath(String res)
    {
        // Only builds a path under the app's internal files directory; the file need not exist.
        return context.getFilesDir()+"/"+res;
    }

    public static String getLocale()
    {
        // Returns just the language code, such as "en", with no country part.
        return Locale.getDefault().getLanguage();
    }

    public static void quitApp()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activity.finish();
            }
        });
    }

    /**
     * The lock only orders the posting; playback itself happens later on the UI thread.
     */
    public static synchronized void startMusic(final String file, final boolean loop)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activity.startMusic(file, loop);
            }
        });
    }

    public static synchronized void stopMusic(final String file)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activity.stopMusic(file);
            }
        });
    }


    public static String getSecureValue(String key)
    {
        StringBuffer resultString = new StringBuffer();
        try
        {
            // A missing file makes openFileInput throw, which the catch turns into "".
            FileInputStream fis = activity.openFileInput(key);
            if (fis == null)
            {
                return "";
            }

            byte buffer[] = new byte[1024];
            int readLen = fis.read(buffer);
            while (readLen != -1)
            { // Se lee de a partes hasta el final del archivo
                for (int i=0; i<readLen; i++)
                {
                    // Each byte becomes one char on its own, with no charset decoding.
                    resultString.append((char)buffer[i]);
                }
                readLen = fis.read(buffer);
            }
            fis.close();
        }
        catch (Exception e)
        {
            LogError("GetValue failed, exception: "+e);
            return "";
        }
        return resultString.toString();
    }

    //================================= SECURE VALUES (Stored in FileSystem) =================================//
    public static void setSecureValue(String key, String value)
    {
        // MODE_PRIVATE replaces any earlier content of the file; try-with-resources closes the
        // stream even when write throws.
        try (FileOutputStream fos = activity.openFileOutput(key, Context.MODE_PRIVATE))
        {
            // getBytes uses the platform default charset, while getSecureValue reads the file back
            // one byte per char.
            fos.write(value.getBytes());
        }
        catch (Exception e)
        {
            LogError("SetValue failed, exception: "+e);
        }
    }
}
