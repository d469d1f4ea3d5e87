/*
 * Queries the package manager for each activity in the app's own package that answers the main
 * launcher intent, builds it under Robolectric, waits for its track list to fill, then prints the
 * title, class name, now-playing text and one line per track. One Host serves every screen and is
 * stopped in the finally block even when a screen fails.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: opens each screen from its launcher entry, under Robolectric, and
 * prints what it shows: its title, the now-playing line and the tracks listed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void openEachScreen() throws Exception
    {
        Host host = new Host();
        try
        {
            Application app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(main, 0))
            {
                Intent launch = new Intent(main).setClassName(app, launcher.activityInfo.name);
                // setup() drives the activity through create, start and resume so its views and
                // adapter exist before they are read.
                final Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
                final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                try
                {
                    // Catching the AssertionError lets a screen whose list never fills still print
                    // its title and now-playing line.
                    host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                }
                catch (AssertionError e)
                {
                    System.out.println("(no tracks came)");
                }
                System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
                System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
                PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
                // The null check skips rows when no adapter is set; i + 1 numbers from one, so the
                // third track prints as " 3.".
                for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
                {
                    AudioItem item = (AudioItem) adapter.getItem(i);
                    System.out.println(String.format("%2d. %s  [%s]  %s", i + 1, item.title, item.source.name().toLowerCase(), item.description));
                }
            }
        }
        finally
        {
            host.stop();
        }
    }
}
