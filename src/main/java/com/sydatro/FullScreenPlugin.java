/*
 * Keeps the activity's system bars hidden, choosing flags by API level, and registers no commands.
 * On KitKat and later, it sets immersive sticky mode on create and applies it again whenever the
 * system UI visibility changes, such as when the user reveals the bars. On resume, it applies the
 * flags that suit the device's level once more.
 */
package com.sydatro;

import android.os.Build;
import android.view.View;

public class FullScreenPlugin extends BasePlugin
{
    @Override
    public void OnActivityCreate(final BaseActivity activity)
    {
        // Below KitKat, only the resume path hides the bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            setImmersiveSticky(activity);

            View.OnSystemUiVisibilityChangeListener sysUIListener = new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // Applying the mode again on every change hides the bars once more after they
                    // appear.
                    setImmersiveSticky(activity);
                }
            };

            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(sysUIListener);
        }
    }

    @Override
    public void OnActivityResume(BaseActivity activity)
    {
        hideToolbar(activity);
    }

    private void hideToolbar(BaseActivity activity)
    {
        // API 11 to 13 hides the status bar, 14 to 18 uses low profile plus fullscreen, and 19 or
        // higher uses immersive sticky; for example API 16 takes the second branch, and below 11
        // nothing is set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            activity.getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            setImmersiveSticky(activity);
    }

    private void setImmersiveSticky(BaseActivity activity)
    {
        // The LAYOUT_ flags keep content laid out as if the bars were hidden, so it does not
        // resize when they show; IMMERSIVE_STICKY lets a swipe show the bars briefly before they
        // hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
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
