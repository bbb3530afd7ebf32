/*
 * Converts a SetupVO to and from its JSON text with a default Gson.
 */
package kr.e777.UB500DVR.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kr.e777.UB500DVR.vo.SetupVO;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting {

	public static SetupVO getSettingValue(String  value){
		Gson gson = new GsonBuilder().create();

		return gson.fromJson(value, SetupVO.class);
	}

	public static String setSettingList(SetupVO value){
		Gson gson = new GsonBuilder().create();
		String str = gson.toJson(value);

		JSONObject obj = null;
		try {
			// The Gson output is reparsed by JSONObject and printed again by its toString.
			obj = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
