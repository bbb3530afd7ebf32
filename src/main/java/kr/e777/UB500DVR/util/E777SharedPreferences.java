/*
 * Persists the app's settings in one private SharedPreferences file through a single shared
 * instance. getInstance binds the file on its first call, and each getter/setter pair below reads
 * or writes one key through the typed overloads of SharedPrefHelper. getInstance has to run before
 * any accessor, because prefs stays null until then. Each setter commits at once, so a later
 * getter sees the new value.
 */
package kr.e777.UB500DVR.util;

import android.content.Context;

public class E777SharedPreferences extends SharedPrefHelper {
	/**
	 * This is the name of the preferences file; changing it leaves every saved value behind in the
	 * old file.
	 */
	public static final String PREFERENCE_NAME = "CARPOOL_PREF";

	private static E777SharedPreferences instance = null;
	private static Context mCtx = null;

	/**
	 * The constructor is private so that getInstance is the only way to get an instance with prefs
	 * set.
	 */
	private E777SharedPreferences() {

	}

	/**
	 * The first call binds prefs to that context's preferences file. Later calls only replace mCtx
	 * and return the same instance. mCtx keeps the application context, which outlives screens.
	 */
	public static E777SharedPreferences getInstance(Context ctx){
			mCtx = ctx.getApplicationContext();
			if( instance == null ) {
				instance = new E777SharedPreferences();
				instance.prefs = mCtx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			}


		return instance;
	}

	/**
	 * Each key must always be read with the type it was written with, because SharedPreferences
	 * throws ClassCastException on a mismatch; the key constants double as the stored names.
	 */
	public static final String PREFERENCE_CODE = "PREFERENCE_CODE"; // 설정값을 변경한 경우
	/**
	 * Returns 1 when nothing has been stored yet.
	 */
	public int getPrefVer()												{	return getSharedPreferences( PREFERENCE_CODE, 1 );  }
	public void setPrefVer( int value )									{	setSharedPreferences(PREFERENCE_CODE, value);	  	}

	public static final String INFO = "INFO"; // 최초 시작값여부

	/**
	 * Stays false until true is stored.
	 */
	public boolean isINFO()											    {	return getSharedPreferences( INFO, false );  		}
	public void setINFO( boolean value )							    {	setSharedPreferences(INFO, value);	  				}

	public static final String MAIN_POSITION = "MAIN_POSITION"; // Main 하단 선택위치

	/**
	 * Defaults to 0.
	 */
	public int getMAIN_POSITION()										{	return getSharedPreferences( MAIN_POSITION, 0 );  	}
	public void setMAIN_POSITION( int value )							{	setSharedPreferences(MAIN_POSITION, value);  	 	}

	public static final String SSID = "SSID"; // BB 연결정보

	/**
	 * Null until saved, and CommonUtil.getBBWifi treats a null SSID as a mismatch.
	 */
	public String getSSID()											  {	return getSharedPreferences( SSID, null );  	    }
	public void setSSID( String value )							  {	setSharedPreferences(SSID, value);  	 	        }

	/**
	 * The BB_ and DOWN_ strings all default to null; passed to CommonUtil.VersionCheck, a null
	 * gives false as BB_VERSION and true as nowVersion.
	 */
	public static final String BB_FIRMWARE_VERSION              = "BB_FIRMWARE_VERSION";
	public String getBB_FIRMWARE_VERSION()							    {	return getSharedPreferences( BB_FIRMWARE_VERSION, null );  	    }
	public void setBB_FIRMWARE_VERSION( String value )				    {	setSharedPreferences(BB_FIRMWARE_VERSION, value);  	 	        }

	public static final String DOWN_FIRMWARE_VERSION            = "DOWN_FIRMWARE_VERSION";
	public String getDOWN_FIRMWARE_VERSION()							{	return getSharedPreferences( DOWN_FIRMWARE_VERSION, null );  	    }
	public void setDOWN_FIRMWARE_VERSION( String value )				{	setSharedPreferences(DOWN_FIRMWARE_VERSION, value);  	 	        }

	public static final String BB_DEVICE_MODEL                  = "BB_DEVICE_MODEL";
	public String getBB_DEVICE_MODEL()							    	{	return getSharedPreferences( BB_DEVICE_MODEL, null );  	    }
	public void setBB_DEVICE_MODEL( String value )				    	{	setSharedPreferences(BB_DEVICE_MODEL, value);  	 	        }

	public static final String DOWN_DEVICE_MODEL                = "DOWN_DEVICE_MODEL";
	public String getDOWN_DEVICE_MODEL()							    {	return getSharedPreferences( DOWN_DEVICE_MODEL, null );  	    }
	public void setDOWN_DEVICE_MODEL( String value )				    {	setSharedPreferences(DOWN_DEVICE_MODEL, value);  	 	        }

	public static final String DOWN_FIRMWARE_NAME               = "DOWN_FIRMWARE_NAME";
	public String getDOWN_FIRMWARE_NAME()							  	{	return getSharedPreferences( DOWN_FIRMWARE_NAME, null );  	    }
	public void setDOWN_FIRMWARE_NAME( String value )				  	{	setSharedPreferences(DOWN_FIRMWARE_NAME, value);  	}

	public static final String DOWN_BOOT_NAME                   = "DOWN_BOOT_NAME";
	public String getDOWN_BOOT_NAME()							  		{	return getSharedPreferences( DOWN_BOOT_NAME, null );  	    }
	public void setDOWN_BOOT_NAME( String value )				  		{	setSharedPreferences(DOWN_BOOT_NAME, value);  	}

	public static final String SETTINGVALUE                     = "SETTINGVALUE";
	/**
	 * Defaults to the empty string rather than null, unlike the other string keys.
	 */
	public String getSETTINGVALUE()							  			{	return getSharedPreferences( SETTINGVALUE, "" );  	    }
	public void setSETTINGVALUE( String value )				  			{	setSharedPreferences(SETTINGVALUE, value);  	}

	public static final String SETTINGCHANG                     = "SETTINGCHANG";
	/**
	 * The three SETTINGCHANG flags default to false.
	 */
	public boolean getSETTINGCHANG()							  		{	return getSharedPreferences( SETTINGCHANG, false );  	    }
	public void setSETTINGCHANG( boolean value )				  		{	setSharedPreferences(SETTINGCHANG, value);  	}

	public static final String SETTINGCHANG_TIME                = "SETTINGCHANG_TIME";
	public boolean getSETTINGCHANG_TIME()							    {	return getSharedPreferences( SETTINGCHANG_TIME, false );  	    }
	public void setSETTINGCHANG_TIME( boolean value )				    {	setSharedPreferences(SETTINGCHANG_TIME, value);  	}

	public static final String SETTINGCHANG_TIMEREGION          = "SETTINGCHANG_TIMEREGION";
	public boolean getSETTINGCHANG_TIMEREGION()							{	return getSharedPreferences( SETTINGCHANG_TIMEREGION, false );  	    }
	public void setSETTINGCHANG_TIMEREGION( boolean value )				{	setSharedPreferences(SETTINGCHANG_TIMEREGION, value);  	}

	public static final String LIVEVIEW_REAL                    = "LIVEVIEW_REAL";
	/**
	 * Defaults to 1.
	 */
	public int getLIVEVIEW_REAL()										{	return getSharedPreferences( LIVEVIEW_REAL, 1 );  	}
	public void setLIVEVIEW_REAL( int value )							{	setSharedPreferences(LIVEVIEW_REAL, value);  	 	}

	public static final String CAM_NUMBER                       = "CAM_NUMBER"; // 현재 카메라 방향
	public void setCAM_NUMBER( int value ){	  setSharedPreferences(CAM_NUMBER, value);  	}
	public int getCAM_NUMBER(){	  return getSharedPreferences( CAM_NUMBER, 0 );  	}

	public static final String CAM_MAX_NUMBER                       = "CAM_MAX_NUMBER"; // 최대 카메라 수
	public void setCAM_MAX_NUMBER( int value ){	  setSharedPreferences(CAM_MAX_NUMBER, value);  	}
	/**
	 * Defaults to 3, while CAM_NUMBER defaults to 0.
	 */
	public int getCAM_MAX_NUMBER(){return getSharedPreferences( CAM_MAX_NUMBER, 3 );  	}


}
