/*
 * Handles two native commands, sharing a text and opening a URL, by launching an Android intent
 * built from the command's string argument. A matching command returns true even if the launch
 * fails; failures are only logged. The lifecycle hooks are empty apart from a debug log on create.
 */
package com.sydatro;

import android.content.Intent;
import android.net.Uri;

public class CommonPlugin extends BasePlugin
{
    public CommonPlugin()
    {
        registerCommand(NativeBridge.CF_OS_COMMAND_SHARE_TEXT);
        registerCommand(NativeBridge.CF_OS_COMMAND_OPEN_URL);
    }

    @Override
    public void OnActivityCreate(BaseActivity activity)
    {
        if(DEBUG_MODE)
            NativeBridge.LogMessage("SharingPlugin prepared");
    }

    @Override
    public boolean OnCommand(BaseActivity activity, int ID, String s, int param)
    {
        // Command 70: share text
        if(ID == NativeBridge.CF_OS_COMMAND_SHARE_TEXT)
        {
            // The int parameter is not used by either command.
            doShareText(activity, s);
            return true;
        }

        // Command 1: open link
        if(ID == NativeBridge.CF_OS_COMMAND_OPEN_URL)
        {
            doOpenLink(activity, s);
            return true;
        }

        // Other IDs are left for the other plugins.
        return false;
    }

    private void doShareText(BaseActivity activity, String s)
    {
        try
        {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Text");
            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
            // createChooser shows an app picker each time instead of going straight to a default
            // app.
            activity.startActivity(Intent.createChooser(sendIntent, "Share Message"));
        }
        catch(Exception e)
        {
            NativeBridge.LogError("doShareText failed, error=" + e);
        }
    }

    private void doOpenLink(BaseActivity activity, String s)
    {
        try
        {
            // If no app can view the parsed URI, startActivity throws ActivityNotFoundException,
            // which the catch below logs.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            activity.startActivity(intent);
        }
        catch(Exception e)
        {
            NativeBridge.LogError("doOpenLink failed, error=" + e);
        }
    }

    @Override
    public void OnActivityDestroy(BaseActivity activity)
    {
    }

    @Override
    public void OnActivityPause(BaseActivity activity)
    {
    }

    @Override
    public void OnActivityResume(BaseActivity activity)
    {
    }

    @Override
    public void OnActivityStart(BaseActivity activity)
    {
    }

    @Override
    public void OnActivityStop(BaseActivity activity)
    {
    }

    @Override
    public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
    {
    }
}
