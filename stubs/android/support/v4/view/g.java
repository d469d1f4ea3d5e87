package android.support.v4.view;

import android.view.MenuItem;

import com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.R;

/**
 * Stand-in for the obfuscated MenuItemCompat helper the screens call on their refresh item (an
 * obfuscated support build that can't be had). It hands on to the served MenuItemCompat.
 */
public class g
{
    /** Shows the refreshing spinner in place of the item's icon. */
    public static MenuItem b(MenuItem item)
    {
        return MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress);
    }

    /** Takes the spinner away again. */
    public static MenuItem a(MenuItem item)
    {
        return MenuItemCompat.setActionView(item, null);
    }
}
