/*
 * Collects device and app details in one call to getAll, which fills a new instance's fields from
 * Build, the default locale and time zone, the screen metrics and the package manager; the getters
 * only read those fields. The language and app version stay null when their lookups throw.
 */
package com.mileren.newton.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

public class DeviceInfo {

    public static final String DEVICE_TYPE_TABLET = "tablet";
    public static final String DEVICE_TYPE_PHONE = "phone";
    /**
     * Screen diagonal in inches at or above which isTablet reports a tablet.
     */
    public static final int MAX_PHONE_SIZE = 6;

    private String deviceType;
    private String timezone;
    private String model;
    private String osType;
    private String osVersion;
    private String languageISO;
    private String appVersion;

    public static DeviceInfo getAll(Context context) {
        DeviceInfo info = new DeviceInfo();

        info.deviceType = info.isTablet(context)?DEVICE_TYPE_TABLET:DEVICE_TYPE_PHONE;
        info.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        info.timezone = info.buildTimezoneOffset();
        info.model = info.buildModelName();
        info.osType = "android";
        try {
            // getISO3Language gives a three-letter code; when none is available it throws and
            // languageISO stays null.
            info.languageISO = Locale.getDefault().getISO3Language();
        } catch (MissingResourceException ignored) {
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.appVersion = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info;
    }

    private String buildModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids doubling the maker name: a model that already starts with the manufacturer string
        // (case-sensitive) is returned as is; otherwise the two are joined with a space.
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    private String buildTimezoneOffset() {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.UK);
        SimpleDateFormat tz = new SimpleDateFormat("Z");
        String fulloffset = tz.format(cal.getTime());
        // Pattern Z gives an offset such as +0530; slicing at 3 and 5 turns it into +05:30.
        return fulloffset.substring(0, 3) + ":" + fulloffset.substring(3, 5);
    }

    private boolean isTablet(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch give each side in inches; for example, 1080/400 = 2.7
        // and 1920/400 = 4.8 give a diagonal of about 5.5, below 6, so the device counts as a
        // phone.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        if (screenInches >= MAX_PHONE_SIZE) {
            return true;
        } else {
            return false;
        }
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getLanguageISO() {
        return languageISO;
    }

    public String getModel() {
        return model;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getOSVersion () {
        return osVersion;
    }

    public String getTimezone () {
        return timezone;
    }

    public String getOsType () {
        return osType;
    }

}
