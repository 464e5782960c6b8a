/*
 * Detects whether the device screen has a notch or cutout and caches the answer for later queries.
 * init runs the check once and stores it in the shared static flag, which GetHasNotchInScreen then
 * returns, so init must run first or the flag stays false. hasNotchInScreen routes on the exact
 * Build.BRAND string to one vendor-specific probe, and any unlisted brand yields false. Each probe
 * reads a system feature, a hidden platform class through reflection or a framework resource, and
 * turns any failure into false.
 */
package com.velvitix.match3.free.games.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class ScreenAdapter {
    /**
     * Shared by all instances; written only by init, and false until it runs.
     */
    static Boolean isSpecialShape = false;
    public static void init(Activity activity){
        isSpecialShape =  hasNotchInScreen(activity);
        Log.d("isSpecialShape:",isSpecialShape.toString());
    }
    /**
     * Instance method reading the static flag, so every instance sees the value stored by the last
     * init call.
     */
    public boolean GetHasNotchInScreen(){
        Log.d("GetHasNotchInScreen:",isSpecialShape.toString());
        return isSpecialShape;
    }
    /**
     * Returns the platform API level, for example 28 on an Android 9 device.
     */
    public int GetAndroidVersion(){
        return Build.VERSION.SDK_INT;
    }
    // Picks the vendor-specific notch check by device brand
    public static boolean hasNotchInScreen(Context context) {
        // A string switch compares with equals, so a brand that differs only in letter case from a
        // listed one falls through to default.
        switch (getDeviceBrand()){
            case "HUAWEI":{
                return hasNotchInScreenHuawei(context);
            }
            case "Xiaomi":{
                return hasNotchInScreenXiaomi(context);
            }
            case "OPPO":{
                return hasNotchInScreenOppo(context);
            }
            case "Vivo":{
                return hasNotchInScreenVivo(context);
            }
            case "samsung":{
                return hasNotchInScreenSamsung(context);
            }
            default:{
                return false;
            }
        }
    }

    static String getDeviceBrand()
    {
        Log.d("SA", "brand：" + Build.BRAND);
        return Build.BRAND;
    }
    //OPPO刘海判断
    static boolean hasNotchInScreenOppo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Asks the package manager for a vendor feature flag; an absent feature returns false,
            // and any throw is mapped to false too.
            return pm.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Throwable e) {
            return false;
        }
    }
    //华为刘海屏判断
    static boolean hasNotchInScreenHuawei(Context context) {
        try {
            try {
                Class<?> HwNotchSizeUtil = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method hasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                // The method is static, so the class object passed as receiver is ignored; the
                // cast unboxes the returned Boolean.
                return (boolean) hasNotchInScreen.invoke(HwNotchSizeUtil);
            } catch (ClassNotFoundException e) {
                Log.e("SA", "hasNotchInScreen ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("SA", "hasNotchInScreen NoSuchMethodException");
            } catch (Exception e) {
                Log.e("SA", "hasNotchInScreen Exception");
            }
        } catch (Throwable e) {
        }
        // Reached when reflection fails; the outer Throwable catch also swallows errors, such as
        // linkage failures, that the inner catches miss, so the method never throws.
        return false;
    }
    //VIVO刘海屏判断
    static boolean hasNotchInScreenVivo(Context context) {
        try {
            try {
                Class<?> FtFeature = context.getClassLoader().loadClass("android.util.FtFeature");
                Method isFeatureSupport = FtFeature.getMethod("isFeatureSupport", int.class);
                // Queries the hidden feature check with a fixed flag argument and returns its
                // boolean answer directly.
                return (boolean) isFeatureSupport.invoke(FtFeature, 0x00000020);
            } catch (ClassNotFoundException e) {
                Log.e("SA", "hasNotchInScreen ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("SA", "hasNotchInScreen NoSuchMethodException");
            } catch (Exception e) {
                Log.e("SA", "hasNotchInScreen Exception");
            }
        } catch (Throwable e) {
        }
        return false;
    }

    //小米刘海屏判断
    static boolean hasNotchInScreenXiaomi(Context context) {
        try {
            try {
                Class<?> SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
                Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
                // Reads the system property with a default of 0, so only a value of exactly 1
                // counts as a notch; 0, a missing property or any other value falls through to
                // false.
                int hasNotch = (int) getInt.invoke(SystemProperties, "ro.miui.notch", 0);
                if (hasNotch == 1) return true;
            } catch (ClassNotFoundException e) {
                Log.e("SA", "hasNotchInScreen ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("SA", "hasNotchInScreen NoSuchMethodException");
            } catch (Exception e) {
                Log.e("SA", "hasNotchInScreen Exception");
            }
        } catch (Throwable e) {
        }
        return false;
    }
    static boolean hasNotchInScreenSamsung(Context context) {
        boolean ret = false;
        try {
            try {
                Resources resources = context.getResources();
                // getIdentifier returns 0 when the framework has no such string resource, which
                // the next line maps to null.
                int resId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
                String spec = resId > 0 ? resources.getString(resId) : null;
                // TextUtils.isEmpty already treats null as empty, so both a missing resource and
                // an empty string give false.
                ret = (spec != null) && !TextUtils.isEmpty(spec);
            } catch (Exception e) {
                Log.w("SA", "Can not update hasDisplayCutout. " + e.toString());
            }
        } catch (Throwable e) {
        }
        // Unlike the other probes, the result lives in a local, so an exception before the
        // assignment leaves the default false.
        return ret;
    }
}
