/*
 * Typed get/set wrappers over the SharedPreferences held in prefs, which a subclass has to assign
 * before any call; each setter opens an editor and commits at once.
 */
package kr.e777.UB500DVR.util;

import android.content.SharedPreferences;

public class SharedPrefHelper {
    public SharedPreferences prefs;

    protected SharedPrefHelper() {}

    public boolean getSharedPreferences( String key, boolean defaultValue ) {
    	return prefs.getBoolean( key, defaultValue );
    }

    public String getSharedPreferences( String key, String defaultValue ) {
    	return prefs.getString( key, defaultValue );
    }

    public int getSharedPreferences( String key, int defaultValue ) {
    	return prefs.getInt( key, defaultValue );
    }

	public void setSharedPreferences( String key, boolean value ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( key, value );
        // commit writes synchronously and returns only after the file is saved.
        editor.commit();
    }

    public void setSharedPreferences( String key, int value ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt( key, value );
        editor.commit();
    }

    public void setSharedPreferences( String key, String value ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( key, value);
        editor.commit();
    }

    
    /**
     * Adds 1 when value is positive and otherwise subtracts 1 without going below 0, so the size
     * of value does not matter. A stored 2 with value 5 gives 3, and a stored 0 with value -1
     * stays 0.
     */
    public void setSharedFravoritePreferences( String key, int value ) {
        SharedPreferences.Editor editor = prefs.edit();
        int tempValue = getSharedPreferences( key, 0 );
        if( value > 0){
        	tempValue = tempValue + 1;
        }else{
        	tempValue = tempValue - 1;
        	if( tempValue<0){
        		tempValue =0;
        	}
        }
        editor.putInt( key,tempValue );
        editor.commit();
    }
}
