/*
 * Drives the media library from the main screen's top tab bar under Robolectric and checks the
 * file list it opens. The tab's position is looked up in the same string array the bar is built
 * from. The started intent is taken from the activity's shadow, and each check builds a fresh
 * browse screen from that intent, so the list shows the folder as it is at that moment. Files are
 * created in the app's record folder with set modification times, which fixes the expected order.
 */
package com.mitabex.drones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mitabex.drones.activity.BrowseFileActivity;
import com.mitabex.drones.activity.MainActivity;
import com.mitabex.drones.libs.HorizontalListView;
import com.mitabex.drones.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrowseFileTest {

    /**
     * The browse screen's content root is taken to be the ListView itself, so its first child is
     * cast directly; every call builds a new activity.
     */
    private static ListView listOf(Intent intent) {
        Activity browse = Robolectric.buildActivity(BrowseFileActivity.class, intent).setup().get();
        return (ListView) ((ViewGroup) browse.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Clicks the tab at that position, then runs 300 ms of main-looper time so work posted by the
     * click completes.
     */
    private static void tap(HorizontalListView tabs, int position) {
        tabs.performItemClick(tabs.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void mediaTabListsSavedFilesNewestFirstAndOpensThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HorizontalListView tabs = activity.findViewById(R.id.bar_device_top_list_view);
        int media = Arrays.asList(activity.getResources().getStringArray(R.array.device_top_list))
                .indexOf(activity.getString(R.string.tab_media_library));
        tap(tabs, media);
        tap(tabs, media);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        assertNull("a second tap opens no second screen", shadow.getNextStartedActivityForResult());
        assertEquals(BrowseFileActivity.class.getName(), started.intent.getComponent().getClassName());

        assertEquals("an empty folder shows an empty list", 0, listOf(started.intent).getCount());

        // With isCameraDir false, the folder is the app folder plus "record", created when
        // missing.
        File dir = new File(AppUtils.getAppStoragePath(activity, "record", false));
        File photo = new File(dir, "IMG_1.jpg"), video = new File(dir, "VID_2.mp4");
        assertEquals(true, photo.createNewFile() && video.createNewFile());
        // The video gets the later time (2,000,000 ms against 1,000,000 ms), so newest-first puts
        // it at position 0 and the photo at 1.
        photo.setLastModified(1000000L);
        video.setLastModified(2000000L);
        ListView list = listOf(started.intent);
        assertEquals(2, list.getCount());
        assertEquals("VID_2.mp4", list.getItemAtPosition(0));
        assertEquals("IMG_1.jpg", list.getItemAtPosition(1));

        list.performItemClick(null, 0, 0);
        // The list's context is the browse activity, and its shadow holds the viewer intent that
        // the click started.
        Intent view = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());

        // Back: the result reaches the screen, and the media tab opens the library again.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        tap(tabs, media);
        assertNotNull(shadow.getNextStartedActivityForResult());
    }
}
