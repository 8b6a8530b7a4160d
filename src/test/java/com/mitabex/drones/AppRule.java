package com.mitabex.drones;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mitabex.drones.activity.MainActivity;
import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.libs.HorizontalListView;
import com.mitabex.drones.service.CommunicationService;
import com.mitabex.drones.tools.BufChangeHex;
import com.mitabex.drones.tools.ClientManager;
import com.mitabex.drones.tools.PreferencesHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Drone;

/**
 * Starts the app against the drone stand-in on 127.0.0.1, and stops both after the test.
 */
public class AppRule extends ExternalResource {
    public Drone drone;
    public MainActivity activity;
    public ActivityController<MainActivity> controller;
    private ServiceController<CommunicationService> service;

    @Override
    protected void before() throws Exception {
        // Taps are debounced against a static time, and Robolectric's clock starts over in every test.
        Field lastClick = BufChangeHex.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
    }

    public Drone startDrone(boolean card, int videoType, int netMode) throws IOException {
        drone = new Drone(card, videoType, netMode);
        drone.start();
        return drone;
    }

    /** MainActivity, then the service it asks for; connected when a drone runs. */
    public MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.getSharedPreferences(app).edit().putString("device_address", "127.0.0.1").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(CommunicationService.class, intent).create().startCommand(0, 1);
        if (drone != null) until(() -> MainApplication.getInstance().isConnected());
        return activity;
    }

    /** Leaves the screen and comes back to a new one, as after a restart. */
    public MainActivity restart() {
        activity = controller.recreate().visible().get();
        return activity;
    }

    /** Runs the main looper until condition holds; fails after 20 s. */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first command the drone got that starts with prefix, waited for. */
    public String awaitDrone(String prefix) {
        until(() -> find(prefix) != null);
        return find(prefix);
    }

    public String find(String prefix) {
        for (String s : new ArrayList<>(drone.received())) if (s.startsWith(prefix)) return s;
        return null;
    }

    /** Taps the top bar's tab of that title, a second after anything before (taps are debounced). */
    public void tap(int titleId) {
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        HorizontalListView tabs = activity.findViewById(R.id.bar_device_top_list_view);
        String title = activity.getString(titleId);
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            if (title.equals(tabs.getAdapter().getItem(i))) tabs.performItemClick(tabs.getChildAt(i), i, i);
        }
    }

    @Override
    protected void after() {
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.destroy();
        if (drone != null) drone.stop();
        ClientManager.getClient().disconnect();
    }
}
