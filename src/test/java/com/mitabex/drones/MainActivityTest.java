/*
 * Starts MainActivity under Robolectric and checks its top tab bar: the bar holds one child view
 * per title in the device_top_list array, the down-menu tab shows and then hides the view-mode
 * panel on two clicks in a row, and the left bar icon finishes the activity.
 */
package com.mitabex.drones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mitabex.drones.activity.MainActivity;
import com.mitabex.drones.libs.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheScreenWithItsTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that setup() left queued on the main looper before the tab children are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        HorizontalListView tabs = activity.findViewById(R.id.bar_device_top_list_view);
        String[] titles = activity.getResources().getStringArray(R.array.device_top_list);
        assertEquals(titles.length, tabs.getChildCount());

        // The tab is found by its title, so the test still works if the array is reordered; the
        // same index serves as child, position and id for performItemClick.
        int menu = Arrays.asList(titles).indexOf(activity.getString(R.string.tab_down_menu));
        View downMenu = activity.findViewById(R.id.device_view_mode);
        tabs.performItemClick(tabs.getChildAt(menu), menu, menu);
        assertEquals(View.VISIBLE, downMenu.getVisibility());
        tabs.performItemClick(tabs.getChildAt(menu), menu, menu);
        assertEquals(View.GONE, downMenu.getVisibility());

        activity.findViewById(R.id.bar_device_top_left_icon).performClick();
        assertTrue(activity.isFinishing());
    }
}
