/*
 * Static wrappers over SharedPreferences in which each key gets its own private preferences file
 * named after the key. That file holds one value stored under the same key. Reads return "", false
 * or 0 when nothing is stored. Writes use apply(), so the in-memory value changes at once while
 * the disk write happens asynchronously.
 */
package com.pelvovo.defender.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharePreference工具类
 * 
 */
public class PreferenceUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private PreferenceUtil() {

    }

    public static String getStringValue(String key, Context context) {
        // Reading a key that was stored with a different type, for example getBooleanValue after
        // setStringValue, makes SharedPreferences throw ClassCastException.
        SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    public static void setStringValue(String key, String value, Context context) {
        // Empty or null keys are skipped for strings and booleans, but setIntValue below has no
        // such check.
        if(!TextUtils.isEmpty(key)){
            SharedPreferences preferrences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferrences.edit();
            editor.putString(key, value);
            editor.apply();
        }

    }
    
    public static void setBooleanValue(String key, boolean value, Context context) {
    	 if(!TextUtils.isEmpty(key)){
    		SharedPreferences preferrences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = preferrences.edit();
    		editor.putBoolean(key, value);
    		editor.apply();
    	 }
	}
    
    public static boolean getBooleanValue(String key, Context context){
		SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		return preferences.getBoolean(key, false);
	}
    
    public static void setIntValue(String key, int value, Context context) {

        SharedPreferences preferrences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferrences.edit();
        editor.putInt(key, value);
        editor.apply();

    }
    
    public static int getIntValue(String key, Context context){
    	SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
    	return preferences.getInt(key, 0);
    }

}
