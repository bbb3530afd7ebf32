/*
 * Creates and upgrades the DeviceList table in the database file named by the caller. onCreate
 * runs only when the file has no schema yet. onUpgrade runs when the caller gives a higher version
 * than the stored one.
 */
package kr.e777.UB500DVR.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 1. SQLiteOpenHelper 클래스를 상속받기
public class MyDBHelper extends SQLiteOpenHelper {
    /**
     * The table name is public and static, and Create_DB reads it through helper instances.
     */
    public static String DeviceListDB = "DeviceList";

    public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    // 2. 테이블을 생성하는 메소드
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id is declared without a type. SQLite therefore stores each value as
        // given, with no type conversion.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DeviceListDB + "(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_ssid, " +
                "device_name, " +
                "device_company, " +
                "device_model, " +
                "device_version, " +
                "device_protocol, " +
                "device_camno, " +
                "device_sdno, " +
                "reg_date" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade drops the table and builds it again, so every stored device row is deleted.
        db.execSQL("drop table if exists " + DeviceListDB);
        onCreate(db);
    }
}
