package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextMenu;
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

    /**
     * Adds a row's cache entries, for a track that can be downloaded, and the player's entries:
     * groups 11-19, as the screens' onContextItemSelected handles them. current tells that the row
     * is the track the player holds.
     */
    protected void addCacheAndPlayerItems(ContextMenu menu, int position, AudioItem item, AudioCacheService cache, AudioService player, boolean current)
    {
        if (item != null && item.isCacheable() && !item.source.isLive())
        {
            CacheItem.CacheState cacheState = cache != null ? cache.getItem(item.uri).state : CacheItem.CacheState.NONE;
            if (cache != null && cache.isInCache(item.uri))
            {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (current && player.isPaused())
        {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        else if (!current || player.isStopped())
        {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && player.isPlaying())
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !player.isStopped())
        {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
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
