/*
 * Sets the activity_main layout, puts DeviceVideoFragment into main_container, and passes
 * SERVICE_CMD_CONNECT to the application's sendScreenCmdToService on every onCreate, recreation
 * included.
 */
package com.mitabex.drones.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mitabex.drones.R;
import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.fragment.DeviceVideoFragment;
import com.mitabex.drones.tools.IConstants;

/**
 * The start: shows DeviceVideoFragment and asks the service to connect to the drone.
 */
public class MainActivity extends FragmentActivity implements IConstants {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment already in main_container and another add would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new DeviceVideoFragment()).commit();
        }
        ((MainApplication) getApplication()).sendScreenCmdToService(SERVICE_CMD_CONNECT);
    }
}
