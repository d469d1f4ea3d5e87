package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the player screens. onCreate lays out the screen through the setContentView() hook and
 * sets up its toolbar before the screen's own onCreate goes on; the toolbar colours reach the
 * screen through onToolbarSwatchReady once the screen has built its controls.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract void setContentView();

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    /** Called with the toolbar's background and foreground colours; -1 means unknown. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            toolbar.setVisibility(isToolbarEnabled() ? View.VISIBLE : View.GONE);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true))
        {
            onToolbarSwatchReady(value.data, -1);
        }
    }

    public void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleRes);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen to go up to: one is named in its parent list. */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String style)
        {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}
