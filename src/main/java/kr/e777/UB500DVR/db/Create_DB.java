/*
 * Static helpers for reading and writing DeviceListVO rows in the DeviceList table of htsmart.db.
 * Each call opens its own MyDBHelper at version 1 and closes it in finally, so no connection is
 * kept between calls. Rows are matched by device_ssid, which has no unique constraint in the
 * table. Write methods return true when no exception was thrown, and the select method returns an
 * empty list on error.
 */
package kr.e777.UB500DVR.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import kr.e777.UB500DVR.vo.DeviceListVO;

public class Create_DB {

    // 장치 관련 인풋
    public static boolean InsertDeviceList(Context mCtx, DeviceListVO mDlvo) {

        // Nine columns are copied from the VO. The id column is left to SQLite's AUTOINCREMENT.
        ContentValues insertContentValues = null;
        MyDBHelper mhelper = null;
        boolean YNcheck = false;

        try {
            // Version 1 must match the version used everywhere else. A higher number would make
            // MyDBHelper.onUpgrade drop and recreate the table.
            mhelper = new MyDBHelper(mCtx, "htsmart.db", null, 1);
            SQLiteDatabase db = mhelper.getWritableDatabase();
            insertContentValues = new ContentValues();
            insertContentValues.put("device_ssid", mDlvo.getDevice_ssid());
            insertContentValues.put("device_name", mDlvo.getDevice_name());
            insertContentValues.put("device_company", mDlvo.getDevice_company());
            insertContentValues.put("device_model", mDlvo.getDevice_model());
            insertContentValues.put("device_version", mDlvo.getDevice_version());
            insertContentValues.put("device_protocol", mDlvo.getDevice_protocol());
            insertContentValues.put("device_camno", mDlvo.getDevice_cam_no());
            insertContentValues.put("device_sdno", mDlvo.getDevice_sd_no());
            insertContentValues.put("reg_date", mDlvo.getReg_date());
            // SQLiteDatabase.insert reports failure by returning -1 instead of throwing. That row
            // id is not checked, so true here only means nothing threw. Inserting an SSID that is
            // already stored adds a second row.
            db.insert(mhelper.DeviceListDB, null, insertContentValues);
            insertContentValues = null;
            YNcheck = true;
        } catch (Exception e) {
            e.printStackTrace();
            YNcheck = false;
        } finally {
            if (mhelper != null) {
                mhelper.close();
            }
        }
        // false only when building the values, opening the database or inserting threw an
        // exception.
        return YNcheck;
    }

    public static boolean UpdateDeviceList(Context mCtx, DeviceListVO mDlvo) {

        ContentValues updateContentValues = null;
        MyDBHelper mhelper = null;
        boolean YNcheck = false;

        try {
            // Every call opens the same file again and closes it in finally, even on success.
            mhelper = new MyDBHelper(mCtx, "htsmart.db", null, 1);
            SQLiteDatabase db = mhelper.getWritableDatabase();
            updateContentValues = new ContentValues();
            updateContentValues.put("device_ssid", mDlvo.getDevice_ssid());
            updateContentValues.put("device_name", mDlvo.getDevice_name());
            updateContentValues.put("device_company", mDlvo.getDevice_company());
            updateContentValues.put("device_model", mDlvo.getDevice_model());
            updateContentValues.put("device_version", mDlvo.getDevice_version());
            updateContentValues.put("device_protocol", mDlvo.getDevice_protocol());
            updateContentValues.put("device_camno", mDlvo.getDevice_cam_no());
            updateContentValues.put("device_sdno", mDlvo.getDevice_sd_no());
            updateContentValues.put("reg_date", mDlvo.getReg_date());
            // Every row whose device_ssid equals the VO's SSID gets all nine columns. If no row
            // matches, nothing changes and the method still returns true.
            db.update(mhelper.DeviceListDB, updateContentValues, "device_ssid=?", new String[]{mDlvo.getDevice_ssid()});
            updateContentValues = null;
            YNcheck = true;
        } catch (Exception e) {
            e.printStackTrace();
            YNcheck = false;
        } finally {
            if (mhelper != null) {
                mhelper.close();
            }
        }

        return YNcheck;
    }

    public static boolean DeleteDeviceList(Context mCtx, String SSID) {

        MyDBHelper mhelper = null;
        boolean YNcheck = false;

        try {
            mhelper = new MyDBHelper(mCtx, "htsmart.db", null, 1);
            SQLiteDatabase db = mhelper.getWritableDatabase();
            // Removes every row with this SSID. If none matches, it still returns true.
            db.delete(mhelper.DeviceListDB, "device_ssid=?", new String[]{SSID});
            YNcheck = true;
        } catch (Exception e) {
            e.printStackTrace();
            YNcheck = false;
        } finally {
            if (mhelper != null) {
                mhelper.close();
            }
        }

        return YNcheck;
    }

    /**
     * selection is passed as a raw WHERE clause, and null selects every row.
     */
    public static ArrayList<DeviceListVO> SelectDeviceList(Context mCtx, String selection) {
        MyDBHelper mhelper = null;
        ArrayList<DeviceListVO> dlvolist = null;

        try {
            // getWritableDatabase creates the table through MyDBHelper.onCreate if the file does
            // not exist yet.
            mhelper = new MyDBHelper(mCtx, "htsmart.db", null, 1);
            SQLiteDatabase db = mhelper.getWritableDatabase();
            Cursor cursor = db.query(mhelper.DeviceListDB,
                    null, // 모든 컬럼을 조회한다.
                    selection, null, null, null, null);
            dlvolist = new ArrayList<>();
            while (cursor.moveToNext()) {
                DeviceListVO deviceVO = new DeviceListVO();
                // Indexes follow the CREATE TABLE order: 0 is id and 1 to 8 are the device
                // columns. Index 9, reg_date, is never read, so the returned VOs have no
                // registration date.
                deviceVO.setDevice_ssid(cursor.getString(1));
                deviceVO.setDevice_name(cursor.getString(2));
                deviceVO.setDevice_company(cursor.getString(3));
                deviceVO.setDevice_model(cursor.getString(4));
                deviceVO.setDevice_version(cursor.getString(5));
                deviceVO.setDevice_protocol(cursor.getString(6));
                deviceVO.setDevice_cam_no(cursor.getString(7));
                deviceVO.setDevice_sd_no(cursor.getString(8));
                dlvolist.add(deviceVO);
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();

            // On any error the caller gets an empty list, never null, just as when no row matches.
            dlvolist = new ArrayList<>();
        } finally {
            if (mhelper != null) {
                mhelper.close();
            }
        }

        return dlvolist;
    }

}
