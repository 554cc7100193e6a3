/*
 * Base activity shared by the app's screens. onCreate initializes Helper with the activity and
 * applies the saved theme before calling super.onCreate, and shows a navigation hint when the
 * activity was started with ACTION_PICK or ACTION_GET_CONTENT. Subclasses also get helpers to
 * restart through the same intent, write the layout's own title view, toggle a progress bar, show
 * dialogs through Helper and switch full screen. The title, progress bar and header views are
 * looked up on first use and cached in fields, and each helper skips the view when the layout has
 * none.
 */
package com.galdetix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.TextHelper;

/**
 * Just Pictures's base Activity class.
 */
public abstract class GaldeTixActivity extends Activity
{
    public static final int RC_PICK = 0;

    private TextView mTitleView = null;
    private View mTitleLayout = null;
    private ProgressBar mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Helper.initialize(this);
        
        // The theme has to be set before super.onCreate and before any subclass calls
        // setContentView, or already inflated views keep the default theme.
        setTheme(Preferences.getThemeSetting());

        if (isPickingPhoto())
            displayPickingToast();

        super.onCreate(savedInstanceState);
    }

    protected void displayPickingToast()
    {
        TextHelper.showToastLong(this, R.string.msg_navigate_to_select);
    }

    /**
     * The same intent is reused, so a REFRESH flag set here stays on it for later restarts until
     * restartActivity removes it.
     */
    protected void restartActivityAndRefresh()
    {
        Intent newIntent = getIntent();
        newIntent.putExtra("REFRESH", true);
        finish();
        startActivity(newIntent);        
    }

    /**
     * Removes each named extra before restarting, e.g. restartActivity("REFRESH") drops the flag
     * set by restartActivityAndRefresh; an intent without extras is restarted unchanged.
     */
    protected void restartActivity(final String ... extras)
    {
        Intent newIntent = getIntent();
        if (newIntent.getExtras() != null)
            for (String extra : extras)
                newIntent.removeExtra(extra);
        finish();
        startActivity(newIntent);
    }

    /**
     * A null intent or a null action counts as not picking.
     */
    protected boolean isPickingPhoto()
    {
        Intent intent = this.getIntent();
        boolean result = false;

        if (intent != null)
        {
            String intentAction = intent.getAction();
            if (intentAction != null)
                result = (intentAction.equals(Intent.ACTION_PICK) || intentAction.equals(Intent.ACTION_GET_CONTENT));
        }
        return result;
    }

    /**
     * Writes the layout's R.id.title view instead of the window title; a failed lookup is not
     * cached, so a call before setContentView does nothing and a later call still finds the view.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        if (this.mTitleView == null)
            this.mTitleView = (TextView) this.findViewById(R.id.title);
        if (this.mTitleView != null)
            this.mTitleView.setText(title);
    }

    /**
     * The bar is always made indeterminate, whichever state is requested.
     */
    protected void toggleProgress(final boolean isOn)
    {
        if (this.mProgressBar == null)
            this.mProgressBar = (ProgressBar) this.findViewById(R.id.progressbar);
        if(this.mProgressBar != null)
        {
            this.mProgressBar.setVisibility(isOn ? View.VISIBLE : View.GONE);
            this.mProgressBar.setIndeterminate(true);
        }
    }
    
    protected void showConfirmDialog(final DialogInterface.OnClickListener listener,
                                     final int message,
                                     final String ...args)
    {
        Helper.showConfirmDialog(this, listener, message, args);
    }

    protected void showEditTextDialog(final View.OnClickListener listener,
                                      final int message,
                                      final int hintMessage,
                                      final String textValue,
                                      final String ...args)
    {
        Helper.showEditTextDialog(this, listener, message, hintMessage, textValue, args);
    }

    /**
     * Full screen hides the header view and sets FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS while
     * clearing FLAG_FORCE_NOT_FULLSCREEN; leaving it reverses each of these flags and shows the
     * header again.
     */
    protected void setFullScreen(boolean isFullScreen)
    {
        Window win = getWindow();

        if (this.mTitleLayout == null)
            this.mTitleLayout = findViewById(R.id.header);
        if (isFullScreen)
        {
            if (this.mTitleLayout != null)
                this.mTitleLayout.setVisibility(View.GONE);
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            win.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
            if (this.mTitleLayout != null)
                this.mTitleLayout.setVisibility(View.VISIBLE);
            win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            win.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
