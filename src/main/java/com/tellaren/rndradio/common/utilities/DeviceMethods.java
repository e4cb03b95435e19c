package com.tellaren.rndradio.common.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceMethods {

    /**
     * The versionName of the installed package, e.g. "2.5.46", or "" if it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flags 0: the basic package info is enough to read versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Language code of the device itself (system configuration), whatever language the app shows.
     */
    public static String getDeviceLocale() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    /**
     * Language code the given context's resources use, e.g. "it".
     */
    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Total device RAM in MB, read from the MemTotal line of /proc/meminfo; 0 if unreadable.
     */
    public static long getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // The line looks like "MemTotal:  3882236 kB". Dropping every non-digit leaves
                    // 3882236 (kB), and / 1024 gives 3791 MB, rounded down.
                    return Long.parseLong(line.replaceAll("\\D+", "")) / 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
        // Reached when the file has no MemTotal line.
        return 0;
    }

    /**
     * Heap limit of the app's VM in MB.
     */
    public static long getVmSize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass already reports megabytes, so no conversion is needed.
        return activityManager.getMemoryClass();
    }
}
