/* SKELETON (lead) */
package com.mitabex.drones.activity;

import android.app.Activity;

public class BrowseFileActivity extends Activity {
}
