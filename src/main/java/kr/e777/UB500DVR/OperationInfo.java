/*
 * Process-wide holder for the device's latest operation status, kept as six static strings with
 * plain setters and getters. Every value is null until it is set, and each set overwrites the
 * previous value. Access is unsynchronized, so readers on other threads may see stale values.
 */
package kr.e777.UB500DVR;

public class OperationInfo {
	private static String DrivingMode=null;
	private static String RecordState=null;
	private static String GPSState=null;
	private static String FormatState=null;
	private static String Time=null;
	private static String ErrorState=null;

	public static void setDrivingMode(String value){
		DrivingMode= value;
	}
	public static String getDrivingMode(){
		return DrivingMode;
	}

	public static void setRecordState(String value){
		RecordState=value;
	}
	public static String getRecordState(){
		return RecordState;
	}

	public static void setGPSState(String value){
		GPSState=value;
	}
	public static String getGPSState(){
		return GPSState;
	}

	public static void setFormatState(String value){
		FormatState=value;
	}
	public static String getFormatState(){
		return FormatState;
	}

	public static void setTimeValue(String value){
		Time=value;
	}
	public static String getTimeValue(){
		return Time;
	}

	public static void setErrorState(String value){
		ErrorState=value;
	}
	public static String getErrorState(){
		return ErrorState;
	}
}
