/*
 * Gives the pie the status values it shows and a few static helpers. A battery receiver keeps the
 * latest level, and a clock receiver pushes the formatted time to one listener on each minute tick
 * or clock change. Both receivers are registered in the constructor and must be released with
 * cleanUp. The other getters query system services or format the current time each call, and most
 * return upper-cased text. The static helpers pick the pie's edge from preferences and rotation,
 * and load an app icon sized for a pie item.
 */
package com.rallazo.halo.pie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Surface;

import com.rallazo.commons.ScreenUtil;
import com.rallazo.commons.ViewUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.helper.ShortcutHelper;
import com.rallazo.halo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PieHelper {

    /**
     * Receives the result of getSimpleTime each time the clock receiver fires.
     */
    interface OnClockChangedListener {
        void onChange(String time);
    }

    private final Context mContext;

    /**
     * Checked once in the constructor; the answer does not change for this instance.
     */
    private final boolean mTelephony;

    private OnClockChangedListener mClockChangedListener;

    static final int CRITICAL_BATTERY_LEVEL = 10;
    static final int LOW_BATTERY_LEVEL = 25;

    /**
     * Stays 0 until the first battery broadcast. ACTION_BATTERY_CHANGED is sticky, so registering
     * usually delivers the last value at once. The value is the raw EXTRA_LEVEL and is not divided
     * by EXTRA_SCALE.
     */
    private int mBatteryLevel = 0;

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to 0 when the broadcast has no level extra.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };

    private final BroadcastReceiver mClockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener is null before it is set and after cleanUp, so ticks in those periods
            // are dropped.
            if (mClockChangedListener != null) mClockChangedListener.onChange(getSimpleTime());
        }
    };

    PieHelper(Context context) {
        mContext = context;
        mContext.registerReceiver(mBatteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        IntentFilter filter = new IntentFilter();
        // TIME_TICK arrives once a minute; TIME_CHANGED arrives when the clock is set, so the
        // shown time also follows manual changes.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        mContext.registerReceiver(mClockReceiver, filter);

        mTelephony = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Applies the same landscape always-bottom remap as PieController, but reads both preferences
     * fresh on each call.
     */
    static int getPieOrientation(Context context) {
        int orientation = PreferenceHelper.getPieOrientation(context);
        if (ScreenUtil.isLandscape() && PreferenceHelper.isPieAlwaysBottomEnabled(context)) {
            switch (Utils.getRotation(context)) {
                case Surface.ROTATION_90:
                    return Gravity.RIGHT;
                case Surface.ROTATION_270:
                    return Gravity.LEFT;
            }
        }
        return orientation;
    }

    /**
     * Returns null when the package is not installed. Only a drawable whose class is exactly
     * LayerDrawable keeps its size. Any other is turned into a bitmap and scaled to a 24dp
     * square.
     */
    public static Drawable createPieIcon(String packageName, Context context) {
        Drawable icon = null;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);

            // Scale the icon down to 24dp unless it is a layered drawable
            if (!icon.getClass().getName().equals(LayerDrawable.class.getName())) {
                Bitmap bitmap = ShortcutHelper.toBitmap(icon);
                // Scaling with filtering on gives smoother edges when the icon is shrunk to 24dp.
                icon = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(
                        bitmap, ViewUtil.convertDpToPixel(24), ViewUtil.convertDpToPixel(24), true));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is missing, the trace is printed and icon stays null.
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * An IllegalArgumentException here means a receiver was not registered, for example on a
     * second cleanUp. Clearing the listener stops further time callbacks.
     */
    void cleanUp() {
        try {
            mContext.unregisterReceiver(mBatteryReceiver);
            mContext.unregisterReceiver(mClockReceiver);
        } catch (IllegalArgumentException ignored) {} // Just in case something went wrong
        mClockChangedListener = null;
    }

    void setOnClockChangedListener(OnClockChangedListener listener) {
        mClockChangedListener = listener;
    }

    boolean supportsTelephony() {
        return mTelephony;
    }

    /**
     * Starts from the not-connected text. It switches to the reported SSID only when the wifi
     * network is connected and the supplicant state is COMPLETED. Either result is upper-cased.
     */
    String getWifiSsid() {
        String ssid = mContext.getString(R.string.quick_settings_wifi_not_connected);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager)
                    mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid.toUpperCase();
    }

    /**
     * Uses the network operator name, falls back to the SIM operator name when that is null or
     * empty, and turns a remaining null into an empty string before upper-casing.
     */
    String getNetworkProvider() {
        final TelephonyManager phone = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String networkProvider = phone.getNetworkOperatorName();
        if (networkProvider == null || networkProvider.isEmpty()) {
            // Using simOperatorName instead
            networkProvider = phone.getSimOperatorName();
        }
        if (networkProvider == null) {
            networkProvider = "";
        }

        return networkProvider.toUpperCase();
    }

    /**
     * Maps the radio type to a generation label, for example NETWORK_TYPE_HSPAP gives "3G". Any
     * type not listed, including unknown, gets the fallback label.
     */
    String getNetworkType() {
        final TelephonyManager phone = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        switch (phone.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "Unbekannt";
        }
    }

    /**
     * A new formatter is built on every call from the resource pattern, using the default locale
     * and the current time.
     */
    String getSimpleDate() {
        SimpleDateFormat s = new SimpleDateFormat(mContext.getString(R.string.pie_date_format));
        String format = s.format(new Date());
        return format.toUpperCase();
    }

    boolean is24Hours() {
        return DateFormat.is24HourFormat(mContext);
    }

    /**
     * The 24-hour or 12-hour pattern is chosen from the system setting at each call, so a changed
     * setting applies on the next tick.
     */
    String getSimpleTime() {
        SimpleDateFormat s = new SimpleDateFormat(mContext.getString(
                is24Hours() ? R.string.pie_hour_format_24 : R.string.pie_hour_format_12));
        String format = s.format(new Date());
        return format.toUpperCase();
    }

    /**
     * Returns an empty string in 24-hour mode. Otherwise dots are removed after upper-casing, so
     * "a.m." becomes "A.M." and then "AM".
     */
    String getAmPm() {
        String amPm = "";

        if (!is24Hours()) {
            SimpleDateFormat s = new SimpleDateFormat(mContext.getString(R.string.pie_am_pm));
            String format = s.format(new Date());
            amPm = format.toUpperCase();
        }

        amPm = amPm.replace(".", "");
        return amPm;
    }

    int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Puts the raw level into the format resource and upper-cases the result.
     */
    String getBatteryLevelReadable() {
        return mContext.getString(R.string.battery_low_percent_format, mBatteryLevel).toUpperCase();
    }

    int getCount() {
        return 0;
    }
}
