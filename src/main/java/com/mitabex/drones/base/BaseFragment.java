/*
 * Base fragment that the app's screens build on: it caches the MainApplication instance, shows
 * toasts, swaps fragments into a container and runs the runtime-permission flow. A permission
 * request goes requestPermission → checkPermissions, then either straight to permissionSuccess or
 * to requestPermissions on the denied subset, whose callback onRequestPermissionsResult routes
 * through verifyPermissions to permissionSuccess or permissionFail. Subclasses override those two
 * hooks to react; the request code they receive is the one stored by the latest requestPermission
 * call.
 */
package com.mitabex.drones.base;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mitabex.drones.R;
import com.mitabex.drones.tools.FlyCommand;
import com.mitabex.drones.tools.IActions;
import com.mitabex.drones.tools.IConstants;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements IConstants, IActions, FlyCommand {

    /**
     * Resolved per instance, so each subclass logs under its own simple class name.
     */
    public String TAG = getClass().getSimpleName();
    /**
     * One toast is reused by showToast, so rapid calls replace the visible text instead of queuing
     * many toasts.
     */
    private Toast mToast;
    private Bundle bundle;

    /**
     * Overwritten by every requestPermission call; results carrying any other code are ignored.
     */
    private int REQUEST_CODE_PERMISSION = 0x0099;

    public MainApplication mApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Cached here and retried in onResume in case the activity was not yet available.
            mApplication = (MainApplication) getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (mApplication == null) {
                mApplication = (MainApplication) getActivity().getApplication();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void showToast(String msg, int duration) {
        // Nothing is shown when detached or when the message is null or empty.
        if (getActivity() == null || TextUtils.isEmpty(msg)) return;
        if (duration < 0) return;
        if (mToast == null) {
            // Built on the application context so the cached toast does not hold on to the
            // activity.
            mToast = Toast.makeText(getActivity().getApplicationContext(), msg, duration);
        } else {
            mToast.setText(msg);
            mToast.setDuration(duration);
        }
        // Gravity is reapplied on every call because a reused toast keeps whatever was set last.
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    public void showShortToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public void showShortToast(int id) {
        showShortToast(getString(id));
    }

    public void showLongToast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    public void showLongToast(int id) {
        showLongToast(getString(id));
    }

    public void showCenterToast(String msg) {
        // Unlike showToast this creates a fresh toast each time, placed 40 pixels above the screen
        // centre.
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, -40);
        toast.show();
    }

    public void changeFragment(int id, Fragment fragment, String tag) {
        if (fragment == null || getActivity() == null) return;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager == null) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (transaction == null) return;
        if (!TextUtils.isEmpty(tag)) {
            // The tag lets the fragment be found later with findFragmentByTag; without one it is
            // added untagged.
            transaction.replace(id, fragment, tag);
        } else {
            transaction.replace(id, fragment);
        }
        // Pushed onto the back stack so Back restores the previous fragment.
        transaction.addToBackStack(null);
        // Does not throw if called after the activity saved its state, but this change may be lost
        // on restore.
        transaction.commitAllowingStateLoss();
    }

    public void changeFragment(int id, Fragment fragment) {
        changeFragment(id, fragment, null);
    }

    public void requestPermission(String[] permissions, int requestCode) {
        this.REQUEST_CODE_PERMISSION = requestCode;
        if (checkPermissions(permissions)) {
            // 具备了权限
            permissionSuccess(REQUEST_CODE_PERMISSION);
        } else {
            // 不具备权限，获取权限
            List<String> deniedPermissions = getDeniedPermissions(permissions);
            // Fragment.requestPermissions delivers the answer to this fragment's
            // onRequestPermissionsResult. Only the entries from getDeniedPermissions are asked
            // for, e.g. {CAMERA, STORAGE} with CAMERA already granted asks for STORAGE alone.
            requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]),
                    REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * 检测所有的权限是否都已授权
     */
    private boolean checkPermissions(String[] permissions) {
        // Before Android 6.0 permissions are granted at install, so every request counts as
        // already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is listed if it is not granted, or if the system says a rationale
            // should be shown for it.
            if (ContextCompat.checkSelfPermission(getActivity(), permission) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, such as ones issued by the hosting activity, fall
        // through untouched.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (verifyPermissions(grantResults)) {
                // 获取权限成功
                permissionSuccess(requestCode);
            } else {
                // 有权限没有通过
                permissionFail(requestCode);
            }
        }
    }

    private boolean verifyPermissions(int[] grantResults) {
        // An interrupted or cancelled request delivers no results: nothing was granted.
        if (grantResults.length == 0) return false;
        // 遍历所有的权限申请结果，只要有一个权限没有被授权，那么方法将返回false
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 请求权限成功
     */
    public void permissionSuccess(int requestCode) {
        Log.d(TAG, "获取权限成功=" + requestCode);
    }

    /**
     * 请求权限失败
     */
    public void permissionFail(int requestCode) {
        Log.d(TAG, "获取权限失败=" + requestCode);
        showShortToast(R.string.please_open_permission);
    }
}
