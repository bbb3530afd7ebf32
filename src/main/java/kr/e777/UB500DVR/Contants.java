/*
 * Holds the app's shared constants: preference and command key strings, device file-type codes,
 * the device's HTTP endpoint and RTSP stream URLs, and firmware file name parts. Every field is
 * static final and read directly by other classes, so renaming a key string changes what those
 * classes compare or send. SDCARD is the only value computed at run time.
 */
package kr.e777.UB500DVR;

import android.os.Environment;

public class Contants {

	/* WIFI 연결 상수 */
	public static final String SERVICE_NAME = "kr.e777.htsmartbb.service";
	
	/**
	 * Result codes handed to APIUtil callbacks; LiveService treats any result other than COM_OK as
	 * a lost connection.
	 */
	public static final int COM_OK = 0;	
	public static final int COM_ERROR = 1;

	/**
	 * BaseActivity.isSSIDCheck matches this as a substring of the current SSID, so any network
	 * name containing it counts as the device.
	 */
	public static final String SSID = "UB500" ; //BBOX WIFI SSID

	public static final String DB_NAME = "htsmart.db";
 
	public static final String RESULT_OK = "OK";
	
	public static final String FULL_SCREEN = "FULL_SCREEN";
	public static final String PIP_DIVISION = "PIP_DIVISION";

	/* 어느 시에 셋팅된 값인지 구분하는 변수 */
	public static final  String BBOX_TIME = "BBOX_TIME";
	
	/* 녹화방법 */
	public static final String PRK_RECORD = "PRK_RECORD";
	/* LDWS 설정 */
	public static final String LDWS = "LDWS";
	/* 재 녹화시간 설정 */
	public static final String PRK_REC_TIME = "PRK_REC_TIME";
	/* FPS 설정 */
	public static final String PRK_FPS = "PRK_FPS";
	public static final String PRK_REC_TYPE = "PRK_REC_TYPE";
	public static final String PRK_VIDEO_BITRATE = "PRK_VIDEO_BITRATE";
	public static final String PRK_SENSOR_SEN = "PRK_SENSOR_SEN";

	public static final String TIME_LAPS_REC = "TIME_LAPS_REC";
	/* 주행녹화 FPS */
	public static final String DRV_FPS = "DRV_FPS";
	public static final String DRV_VIDEO_BITRATE = "DRV_VIDEO_BITRATE";
	public static final String DRV_SENSOR_SEN = "DRV_SENSOR_SEN";

	public static final String MOT_SEN = "MOT_SEN";
	public static final String VOLTAGE_LIMIT = "VOLTAGE_LIMIT";
	public static final String STOP_GO = "STOP_GO";
	public static final String TIME_ZONE = "TIME_ZONE";
	public static final String LANGUAGE = "LANGUAGE";
	public static final String VOICE_GUIDE = "VOICE_GUIDE";
	public static final String SPK_VOLUME = "SPK_VOLUME";
	public static final String MIC_VOLUME = "MIC_VOLUME";
	
	public static final String WIFI_SSID = "WIFI_SSID";
	public static final String WIFI_PASS = "WIFI_PASS";
	
	public static final String SET_INITIALIZE = "SET_INITIALIZE";
	public static final String SET_TIME = "SET_TIME";

	/* BBOX 설정 명령 */
	public static final String CMD_BBOX_SETTING = "CMD_BBOX_SETTING";
	public static final String CMD_START_RTSP_LIVE = "CMD_START_RTSP_LIVE";	
	public static final String CMD_STOP_LIVE = "CMD_STOP_LIVE";
	public static final String CMD_START_RECORD = "CMD_START_RECORD";	
	public static final String CMD_STOP_RECORD = "CMD_STOP_RECORD";
	public static final String CMD_UPDATE_FW = "CMD_UPDATE_FW";
	public static final String CMD_UPLOAD_FW = "CMD_UPLOAD_FW";
	public static final String CMD_RESET_SYSTEM="CMD_RESET_SYSTEM";
	public static final String CMD_DISCOVER = "CMD_DISCOVER";
	
	/* BBOX 녹화정보 정의 */
	public static final String FTYPE_PRK_IMP = "P";
	public static final String FTYPE_PRK_MOT = "M";
	public static final String FTYPE_DRV_IMP = "E";
	public static final String FTYPE_INF = "I";
	public static final String FTYPE_PRK_TM_LAPSE = "H";
	
	/**
	 * Unlike the other fields, this is not a compile-time constant: it is computed once when the
	 * class is initialised, so it does not follow later storage changes.
	 */
	public static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String SD_PATH = "sdmmc";
	public static final String SD_FORMAT = "SD_FORMAT";
	public static final String SD_PARTITION = "SD_PARTITION";
	
	
	//Discover API
	public static final String GET_BBOX_SYS_INFO = "GET_BBOX_SYS_INFO";
	public static final String GET_BBOX_OP_INFO = "GET_BBOX_OP_INFO";
	public static final String GET_BBOX_SETTING_INFO = "GET_BBOX_SETTING_INFO";
	public static final String SET_BBOX_SETTING_INFO = "SET_BBOX_SETTING_INFO";
	public static final String GET_BBOX_FILE_LIST = "GET_BBOX_FILE_LIST";
	public static final String GET_BBOX_FILE_PAGE_LIST = "GET_BBOX_FILE_PAGE_LIST";
	public static final String GET_BBOX_FILE_PAGE_COUNT = "GET_BBOX_FILE_PAGE_COUNT";

	/**
	 * These endpoints and Storageformat spell out the host in full instead of building on Base, so
	 * changing the device address means editing them as well as Base and IP.
	 */
	public static final String KeepAlive="http://192.168.100.1/keepalive";
	public static final String Confreset = "http://192.168.100.1/confreset";
	public static final String ChangeLiveView="http://192.168.100.1/changeliveview";	
	
	public static final String Storageformat = "http://192.168.100.1/storageformat";
	
	/**
	 * Must keep its trailing slash, because every URL below is Base plus a bare path; for example,
	 * Base + "setcommand" gives the setcommand endpoint at the device root.
	 */
	public static final String Base = "http://192.168.100.1/";
	//POST 명령을 위한 URL 정의
	public static final String SetCommand = Base+"setcommand";
	public static final String SetConfiguration = Base+"setconfiguration";
	public static final String VerifyPassword = Base+"verifypassword";
	public static final String setNetwork = Base+"setnetwork";
	/* GET 명령을 위한 URL 정의 */
	public static final String GetInformation = Base+"getinformation";
	public static final String GetFileList = Base+"getfilelist";
	public static final String GetFileInformation = Base+"getfileinformation";
	public static final String GetConfiguration = Base+"getconfiguration";
	/* 파일 다운로드를 위한 URL 정의 */
	public static final String FileDownLoad = Base+"filedownload";

	public static final String StartLiveView = Base+"startliveview";
	public static final String StartRecordVod=Base+"startrecordvod";
	public static final String StopLiveView=Base+"stopliveview";
	public static final String StopRecordVod=Base+"stoprecordvod";
	
	/**
	 * Used only by the two RTSP URLs below; the HTTP URLs carry their own copy of the host inside
	 * Base.
	 */
	public static final String IP = "192.168.100.1";
	public static final String LiveURL = "rtsp://" + IP + ":9010/live";
	public static final String VodURL = "rtsp://" + IP + ":9010/vod";
	
	//파일 다운로드 명령을 위한 URL 정의
	public static final String NewFirmware = Base+"sdcard/UPGRADE/";
	
	//단말기 부트로더, 펌워어 버전 정의
	public static final String BOOT_FILE = "ub500_boot_v";
	public static final String MODEL_SING = "UB500S";
	public static final String MODEL_COM = "UB500H";

	public static final String REQ_MODEL_SING = "ub500c4s";
	public static final String REQ_MODEL_COM = "ub500c4";
	public static final String FW_FILE_SING = "ub500c4s_fw_v";
	public static final String FW_FILE_COM = "ub500c4_fw_v";

	/**
	 * The one HTTPS endpoint, and it points at a remote host rather than the device address.
	 */
	public static final String WebFirmwareInfo = "https://dev-fw.vendor.example/v1/fwupdate";

}
