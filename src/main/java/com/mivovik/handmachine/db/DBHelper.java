/*
 * Owns the SQLCipher-encrypted database. onCreate builds every table once, and each public method
 * opens the database with the fixed password, runs its statements inside LOCK and maps rows to
 * model objects. The tables fall into three groups: PC downloads (the pc_ tables plus dates in the
 * single user_info row), data read back from locks (the dev_ tables), and the local lists of
 * cards, passwords, locks, card_psw entries, MC/SC sections and lock keys. Changes that touch
 * several tables run in one transaction. Deleting a card, password or lock also deletes its
 * card_psw rows.
 */
package com.mivovik.handmachine.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mivovik.handmachine.model.CardModel;
import com.mivovik.handmachine.model.CardPswModel;
import com.mivovik.handmachine.model.LiftNameModel;
import com.mivovik.handmachine.model.LockModel;
import com.mivovik.handmachine.model.McScSectionModel;
import com.mivovik.handmachine.model.PasswordModel;
import com.mivovik.handmachine.model.PcDataModel;
import com.mivovik.handmachine.model.RoomRecordModel;
import com.mivovik.handmachine.model.RoomRightModel;
import com.mivovik.handmachine.protocol.MsgReciver;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.StringUtil;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's encrypted database. Every screen and the PC link's handler make their own instance,
 * from the UI thread and from MINA threads, so each method holds one lock shared by all instances.
 * Room numbers are keyed as upper-case hex (StringUtil.byte2hex); dates are "yyyy-MM-dd HH:mm:ss".
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "handmachine.db";
    /**
     * onUpgrade does nothing, so raising this number alone changes no table.
     */
    private static final int DB_VERSION = 1;
    /**
     * Every open passes this key to SQLCipher, and an existing file opens only with the same key.
     */
    private static final String DB_PASSWORD = "mivovik_handmachine";
    private static final Object LOCK = new Object();

    /** Card/password dates meaning "no time window". */
    private static final String NO_DATE_TIME = "0000-00-00 00:00";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One blob per command byte, keyed by its unsigned value from 0 to 255.
        db.execSQL("CREATE TABLE pc_data(cmd INTEGER PRIMARY KEY, data BLOB)");
        // The autoincrement id keeps the arrival order that getAllPcRoomCode joins by.
        db.execSQL("CREATE TABLE pc_room_code(_id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB)");
        db.execSQL("CREATE TABLE pc_lift_num(lift_num INTEGER PRIMARY KEY, data BLOB)");
        db.execSQL("CREATE TABLE pc_lift_name(lift_num INTEGER PRIMARY KEY, data BLOB)");
        db.execSQL("CREATE TABLE pc_room_right(room_num TEXT PRIMARY KEY, room_data TEXT, room_right TEXT, version INTEGER)");
        db.execSQL("CREATE TABLE user_info(_id INTEGER PRIMARY KEY, pc_date TEXT, pc_data_version INTEGER NOT NULL DEFAULT 0, dev_date TEXT)");
        // user_info holds exactly one row, with _id 1, created here; every update and read below
        // targets that row and would find nothing without it.
        db.execSQL("INSERT INTO user_info(_id) VALUES(1)");
        db.execSQL("CREATE TABLE dev_room_base(room_num TEXT PRIMARY KEY, base_info BLOB)");
        db.execSQL("CREATE TABLE dev_room_record(room_num TEXT PRIMARY KEY, records BLOB, record_date TEXT)");
        db.execSQL("CREATE TABLE card(card TEXT PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE password(password TEXT PRIMARY KEY)");
        // The lock text is UNIQUE, so an insert of a lock already present is rejected.
        db.execSQL("CREATE TABLE lock(_id INTEGER PRIMARY KEY AUTOINCREMENT, lock TEXT UNIQUE, feature INTEGER, sound INTEGER, section INTEGER, e_password TEXT, e_long_time INTEGER)");
        // Each row ties one card or one password to a lock through lock_id. Card rows store
        // password '' and password rows store card '', which the deletes and updates below rely
        // on.
        db.execSQL("CREATE TABLE card_psw(_id INTEGER PRIMARY KEY AUTOINCREMENT, lock_id INTEGER, card TEXT, name TEXT, password TEXT, encrypt INTEGER, counter_lock INTEGER, start_date_time TEXT, end_date_time TEXT, weeks INTEGER)");
        // An MC/SC pair holds at most one section because of this composite key.
        db.execSQL("CREATE TABLE mcsc_section(mc INTEGER, sc INTEGER, section INTEGER, PRIMARY KEY(mc, sc))");
        db.execSQL("CREATE TABLE lock_key(mac TEXT PRIMARY KEY, pwd TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Both helpers open with DB_PASSWORD; the first open of a new file runs onCreate.
     */
    private SQLiteDatabase wdb() {
        return getWritableDatabase(DB_PASSWORD);
    }

    private SQLiteDatabase rdb() {
        return getReadableDatabase(DB_PASSWORD);
    }

    /** First column of the first row as a String, or null. */
    private String queryString(String sql, String... args) {
        Cursor c = rdb().rawQuery(sql, args);
        try {
            // The cursor is closed in finally even when reading the column throws.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** First column of the first row as a blob, or null. */
    private byte[] queryBlob(String sql, String... args) {
        Cursor c = rdb().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    private int queryInt(String sql, String... args) {
        Cursor c = rdb().rawQuery(sql, args);
        try {
            // Returns 0 when there is no row, so a missing row and a stored 0 look the same.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // ---- PC data ----

    public void clearPcData() {
        // Empties all five PC download tables in one transaction; the dates and data version in
        // user_info are kept.
        synchronized (LOCK) {
            SQLiteDatabase db = wdb();
            db.beginTransaction();
            try {
                db.delete("pc_data", null, null);
                db.delete("pc_room_code", null, null);
                db.delete("pc_lift_num", null, null);
                db.delete("pc_lift_name", null, null);
                db.delete("pc_room_right", null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** The row stored for cmd, or null. */
    public PcDataModel getPcData(byte cmd) {
        synchronized (LOCK) {
            // cmd & 0xff makes a negative byte match its unsigned key: (byte) 0x81 is -127 and is
            // looked up as "129".
            byte[] data = queryBlob("SELECT data FROM pc_data WHERE cmd = ?", String.valueOf(cmd & 0xff));
            if (data == null) {
                return null;
            }
            PcDataModel model = new PcDataModel();
            model.setCmd(cmd);
            try {
                // If setData throws, the stack trace is printed and the model is still returned.
                model.setData(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return model;
        }
    }

    /** True when both the public data (cmd 1) and the system data (cmd 2) are stored. */
    public boolean havePcData() {
        synchronized (LOCK) {
            // Because cmd is the primary key, each value appears at most once, so the count
            // reaches 2 only when both are present.
            return queryInt("SELECT COUNT(*) FROM pc_data WHERE cmd IN (1, 2)") == 2;
        }
    }

    public void relacePcData(MsgReciver msg) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            // replace keeps one row per command, so a later download of the same cmd overwrites
            // the earlier one.
            cv.put("cmd", msg.cmd & 0xff);
            cv.put("data", msg.data);
            wdb().replace("pc_data", null, cv);
        }
    }

    /** Appends one 64-byte frame of room codes. */
    public void insertPcRoomCodeData(byte[] roomCode) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("data", roomCode);
            // This is an insert, not a replace, so each call adds a frame, and only clearPcData
            // empties the table.
            wdb().insert("pc_room_code", null, cv);
        }
    }

    /** All room-code frames joined in arrival order, or null if there are none. */
    public byte[] getAllPcRoomCode() {
        synchronized (LOCK) {
            Cursor c = rdb().rawQuery("SELECT data FROM pc_room_code ORDER BY _id", null);
            try {
                if (c.getCount() == 0) {
                    // Returns null rather than an empty array when no frame is stored.
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (c.moveToNext()) {
                    byte[] b = c.getBlob(0);
                    out.write(b, 0, b.length);
                }
                return out.toByteArray();
            } finally {
                c.close();
            }
        }
    }

    public void relacePcLiftNumData(byte liftNum, byte[] data) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            // Stored unsigned, as in getPcData.
            cv.put("lift_num", liftNum & 0xff);
            cv.put("data", data);
            wdb().replace("pc_lift_num", null, cv);
        }
    }

    public byte[] getLiftNumData(byte liftNum) {
        synchronized (LOCK) {
            return queryBlob("SELECT data FROM pc_lift_num WHERE lift_num = ?", String.valueOf(liftNum & 0xff));
        }
    }

    /** Lift numbers (0..255) as decimal strings, in ascending order. */
    public List<String> getAllLiftNumL() {
        synchronized (LOCK) {
            List<String> list = new ArrayList<String>();
            // Keys are unsigned integers, so lift 200 sent as byte -56 is listed as "200" and
            // sorts numerically after "9".
            Cursor c = rdb().rawQuery("SELECT lift_num FROM pc_lift_num ORDER BY lift_num", null);
            try {
                while (c.moveToNext()) {
                    list.add(String.valueOf(c.getInt(0)));
                }
            } finally {
                c.close();
            }
            return list;
        }
    }

    public void relacePcLiftNameData(byte liftNum, byte[] data) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("lift_num", liftNum & 0xff);
            cv.put("data", data);
            wdb().replace("pc_lift_name", null, cv);
        }
    }

    public List<LiftNameModel> getAllLiftName() {
        synchronized (LOCK) {
            List<LiftNameModel> list = new ArrayList<LiftNameModel>();
            Cursor c = rdb().rawQuery("SELECT lift_num, data FROM pc_lift_name ORDER BY lift_num", null);
            try {
                while (c.moveToNext()) {
                    LiftNameModel model = new LiftNameModel();
                    model.setLiftnum(c.getInt(0));
                    model.setLiftNameData(c.getBlob(1));
                    list.add(model);
                }
            } finally {
                c.close();
            }
            return list;
        }
    }

    public boolean haveLiftData() {
        synchronized (LOCK) {
            // True when either lift table has at least one row.
            return queryInt("SELECT (SELECT COUNT(*) FROM pc_lift_num) + (SELECT COUNT(*) FROM pc_lift_name)") > 0;
        }
    }

    /** Stores the three parts as upper-case hex, keyed by the room number. */
    public void relacePcRoomRightData(byte[] roomNum, byte[] roomData, byte[] roomRight, int version) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("room_num", StringUtil.byte2hex(roomNum));
            cv.put("room_data", StringUtil.byte2hex(roomData));
            cv.put("room_right", StringUtil.byte2hex(roomRight));
            cv.put("version", version);
            // The version is stored as given, not compared, so the last call for a room wins.
            wdb().replace("pc_room_right", null, cv);
        }
    }

    /** The room right for an upper-case hex room number, or null. */
    public RoomRightModel getPcRoomRight(String roomNum) {
        synchronized (LOCK) {
            // roomNum must use the same hex form that relacePcRoomRightData stores; any other
            // spelling finds nothing.
            List<RoomRightModel> list = queryRoomRight("SELECT room_num, room_data, room_right, version FROM pc_room_right WHERE room_num = ?", roomNum);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** All room rights in arrival order. */
    public List<RoomRightModel> getAllPcRoomRight() {
        synchronized (LOCK) {
            // rowid follows insertion order, but a replace deletes the old row and inserts a new
            // one, so an updated room moves to the end.
            return queryRoomRight("SELECT room_num, room_data, room_right, version FROM pc_room_right ORDER BY rowid");
        }
    }

    private List<RoomRightModel> queryRoomRight(String sql, String... args) {
        List<RoomRightModel> list = new ArrayList<RoomRightModel>();
        Cursor c = rdb().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                RoomRightModel model = new RoomRightModel();
                model.roomNum = c.getString(0);
                model.roomData = c.getString(1);
                model.roomRight = c.getString(2);
                model.version = c.getInt(3);
                list.add(model);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---- User info: one row ----

    private void updateUser(String column, String value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        wdb().update("user_info", cv, "_id = 1", null);
    }

    /** Sets the PC data date to now. */
    public void relaceUserPcDate() {
        synchronized (LOCK) {
            // Overwrites any earlier date; the PC data itself is untouched.
            updateUser("pc_date", DateHelper.getNowDateTime());
        }
    }

    /** The date of the last PC download, or null. */
    public String getUserPcDate() {
        synchronized (LOCK) {
            return queryString("SELECT pc_date FROM user_info WHERE _id = 1");
        }
    }

    public void deleteUserPcDate() {
        synchronized (LOCK) {
            updateUser("pc_date", null);
        }
    }

    public void updatePcDataVersion(int version) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("pc_data_version", version);
            wdb().update("user_info", cv, "_id = 1", null);
        }
    }

    /** 1: room names are GBK; 0: BCD. */
    public int getUserPcDataVersion() {
        synchronized (LOCK) {
            // Returns 0 when the version was never set, since the column defaults to 0.
            return queryInt("SELECT pc_data_version FROM user_info WHERE _id = 1");
        }
    }

    /** The date unlock records were last read from a lock, or null. */
    public String getUserDevDate() {
        synchronized (LOCK) {
            return queryString("SELECT dev_date FROM user_info WHERE _id = 1");
        }
    }

    // ---- Data read from locks ----

    /** Deletes room bases, unlock records and the device date. */
    public void clearDevData() {
        synchronized (LOCK) {
            SQLiteDatabase db = wdb();
            db.beginTransaction();
            try {
                db.delete("dev_room_base", null, null);
                db.delete("dev_room_record", null, null);
                updateUser("dev_date", null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void relaceDevDataRoomBase(byte[] roomNum, byte[] baseInfo) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("room_num", StringUtil.byte2hex(roomNum));
            // base_info is stored as received, one row per room, and each read of the same room
            // replaces it.
            cv.put("base_info", baseInfo);
            wdb().replace("dev_room_base", null, cv);
        }
    }

    /** Stores a room's unlock records dated now, and sets the device date to the same time. */
    public void relaceDevDataRoomRecord(byte[] roomNum, byte[] records) {
        synchronized (LOCK) {
            // The time is read once, so the record date and dev_date are equal.
            String date = DateHelper.getNowDateTime();
            SQLiteDatabase db = wdb();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("room_num", StringUtil.byte2hex(roomNum));
                cv.put("records", records);
                cv.put("record_date", date);
                // replace keeps only the latest records of each room.
                db.replace("dev_room_record", null, cv);
                updateUser("dev_date", date);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** The records of an upper-case hex room number: empty or one element. */
    public List<RoomRecordModel> getRoomRecord(String roomNum) {
        synchronized (LOCK) {
            List<RoomRecordModel> list = new ArrayList<RoomRecordModel>();
            Cursor c = rdb().rawQuery("SELECT room_num, records, record_date FROM dev_room_record WHERE room_num = ?", new String[]{roomNum});
            try {
                while (c.moveToNext()) {
                    RoomRecordModel model = new RoomRecordModel();
                    // The hex key is turned back into bytes for the model.
                    model.setRoomNum(StringUtil.hex2byte(c.getString(0)));
                    model.setRoomRecord(c.getBlob(1));
                    model.setRecordDate(c.getString(2));
                    list.add(model);
                }
            } finally {
                c.close();
            }
            return list;
        }
    }

    // ---- Cards (8 upper-case hex digits) ----

    public List<CardModel> getAllCard() {
        synchronized (LOCK) {
            List<CardModel> list = new ArrayList<CardModel>();
            Cursor c = rdb().rawQuery("SELECT card, name FROM card ORDER BY rowid", null);
            try {
                while (c.moveToNext()) {
                    CardModel model = new CardModel();
                    model.setCard(c.getString(0));
                    model.setName(c.getString(1));
                    list.add(model);
                }
            } finally {
                c.close();
            }
            return list;
        }
    }

    /** Case-insensitive: the card is compared upper-cased, as addCard stores it. */
    public boolean isHaveCard(String card) {
        synchronized (LOCK) {
            return queryInt("SELECT COUNT(*) FROM card WHERE card = ?", card.toUpperCase()) > 0;
        }
    }

    public int getCardCount() {
        synchronized (LOCK) {
            return queryInt("SELECT COUNT(*) FROM card");
        }
    }

    public void addCard(String card, String name) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("card", card);
            cv.put("name", name);
            // The card is the primary key, so adding an existing card is rejected and its stored
            // name stays.
            wdb().insert("card", null, cv);
        }
    }

    /** Also removes the card from every lock. */
    public void delCard(String card) {
        synchronized (LOCK) {
            SQLiteDatabase db = wdb();
            db.beginTransaction();
            try {
                db.delete("card", "card = ?", new String[]{card});
                // The password = '' condition limits the delete to card rows, so password rows are
                // never matched by card text.
                db.delete("card_psw", "password = '' AND card = ?", new String[]{card});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** Renames the card here and in every lock's list. */
    public void updateCard(String card, String name) {
        synchronized (LOCK) {
            SQLiteDatabase db = wdb();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                db.update("card", cv, "card = ?", new String[]{card});
                // card_psw keeps its own copy of the name, so that copy is renamed as well.
                db.update("card_psw", cv, "password = '' AND card = ?", new String[]{card});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** The name of a card, or null if the card is unknown. */
    public String getCardName(String card) {
        synchronized (LOCK) {
            return queryString("SELECT name FROM card WHERE card = ?", card.toUpperCase());
        }
    }

    // ---- Passwords (6 characters) ----

    public List<PasswordModel> getAllPassword() {
        synchronized (LOCK) {
            List<PasswordModel> list = new ArrayList<PasswordModel>();
            Cursor c = rdb().rawQuery("SELECT password FROM password ORDER BY rowid", null);
            try {
                while (c.moveToNext()) {
                    PasswordModel model = new PasswordModel();
                    model.setPassword(c.getString(0));
                    list.add(model);
                }
            } finally {
                c.close();
            }
            return list;
        }
    }

    public boolean isHavePassword(String password) {
        synchronized (LOCK) {
            return queryInt("SELECT COUNT(*) FROM password WHERE password = ?", password) > 0;
        }
    }

    public int getPasswordCount() {
        synchronized (LOCK) {
            return queryInt("SELECT COUNT(*) FROM password");
        }
    }

    public void addPassword(String password) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("password", password);
            // The password is the primary key, so a duplicate insert is rejected.
            wdb().insert("password", null, cv);
        }
    }

    /** Also removes the password from every lock. */
    public void delPassword(String password) {
        synchronized (LOCK) {
            SQLiteDatabase db = wdb();
            db.beginTransaction();
            try {
                db.delete("password", "password = ?", new String[]{password});
                // For any non-empty password, only password rows match, because card rows store
                // ''.
                db.delete("card_psw", "password = ?", new String[]{password});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    // ---- Locks ----

    public List<LockModel> getAllLock() {
        synchronized (LOCK) {
            return queryLock("SELECT _id, lock, feature, sound, section, e_password, e_long_time FROM lock ORDER BY _id");
        }
    }

    public boolean isHaveLock(String lock) {
        synchronized (LOCK) {
            return queryInt("SELECT COUNT(*) FROM lock WHERE lock = ?", lock) > 0;
        }
    }

    /** Inserts the lock; the database assigns its id. */
    public void addLock(LockModel model) {
        synchronized (LOCK) {
            // The UNIQUE lock column rejects a lock text that is already stored.
            wdb().insert("lock", null, lockValues(model));
        }
    }

    /** Deletes the lock and its card/password list. */
    public void delLock(String lock, int id) {
        synchronized (LOCK) {
            SQLiteDatabase db = wdb();
            db.beginTransaction();
            try {
                // The lock row is deleted only when both its id and its lock text match.
                db.delete("lock", "_id = ? AND lock = ?", new String[]{String.valueOf(id), lock});
                db.delete("card_psw", "lock_id = ?", new String[]{String.valueOf(id)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** The lock with this id, or null. */
    public LockModel getLock(int id) {
        synchronized (LOCK) {
            // id is the row id from getAllLock or getLock, not the lock text.
            List<LockModel> list = queryLock("SELECT _id, lock, feature, sound, section, e_password, e_long_time FROM lock WHERE _id = ?", String.valueOf(id));
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** Writes every field of the lock with model.getId(). */
    public void updateLock(LockModel model) {
        synchronized (LOCK) {
            // lockValues has no _id, so this update cannot change the id.
            wdb().update("lock", lockValues(model), "_id = ?", new String[]{String.valueOf(model.getId())});
        }
    }

    /**
     * Shared by addLock and updateLock; _id is left to the database.
     */
    private ContentValues lockValues(LockModel model) {
        ContentValues cv = new ContentValues();
        cv.put("lock", model.getLock());
        cv.put("feature", model.getFeature());
        cv.put("sound", model.getSound());
        cv.put("section", model.getSection());
        cv.put("e_password", model.getE_password());
        cv.put("e_long_time", model.getE_long_time());
        return cv;
    }

    private List<LockModel> queryLock(String sql, String... args) {
        List<LockModel> list = new ArrayList<LockModel>();
        Cursor c = rdb().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                LockModel model = new LockModel();
                model.setId(c.getInt(0));
                model.setLock(c.getString(1));
                model.setFeature(c.getInt(2));
                model.setSound(c.getInt(3));
                model.setSection(c.getInt(4));
                model.setE_password(c.getString(5));
                model.setE_long_time(c.getInt(6));
                list.add(model);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---- A lock's cards and passwords ----

    /**
     * Candidates for a lock: every card (password "") then every password (card and name ""),
     * with this lockId, no time window, all weekdays, no flags, and id 0.
     */
    public List<CardPswModel> getAllCardPsw(int lockId) {
        synchronized (LOCK) {
            List<CardPswModel> list = new ArrayList<CardPswModel>();
            // UNION ALL lets one cursor read both tables, and the '' columns fill in the fields
            // each kind lacks.
            Cursor c = rdb().rawQuery("SELECT card, name, '' FROM card UNION ALL SELECT '', '', password FROM password", null);
            try {
                while (c.moveToNext()) {
                    CardPswModel model = new CardPswModel();
                    model.setLock_id(lockId);
                    model.setCard(c.getString(0));
                    model.setName(c.getString(1));
                    model.setPassword(c.getString(2));
                    model.setEncrypt((byte) 0);
                    model.setCounter_lock((byte) 0);
                    model.setStart_date_time(NO_DATE_TIME);
                    model.setEnd_date_time(NO_DATE_TIME);
                    // 0x7F sets the low seven bits, one bit per weekday, and leaves the top bit
                    // clear.
                    model.setWeeks((byte) 0x7F);
                    list.add(model);
                }
            } finally {
                c.close();
            }
            return list;
        }
    }

    /** The cards and passwords stored for a lock; getId() is the row id. */
    public List<CardPswModel> getCardPsw(int lockId) {
        synchronized (LOCK) {
            List<CardPswModel> list = new ArrayList<CardPswModel>();
            Cursor c = rdb().rawQuery("SELECT _id, lock_id, card, name, password, encrypt, counter_lock, start_date_time, end_date_time, weeks"
                    + " FROM card_psw WHERE lock_id = ? ORDER BY _id", new String[]{String.valueOf(lockId)});
            try {
                while (c.moveToNext()) {
                    CardPswModel model = new CardPswModel();
                    model.setId(c.getInt(0));
                    model.setLock_id(c.getInt(1));
                    model.setCard(c.getString(2));
                    model.setName(c.getString(3));
                    model.setPassword(c.getString(4));
                    model.setEncrypt((byte) c.getInt(5));
                    model.setCounter_lock((byte) c.getInt(6));
                    model.setStart_date_time(c.getString(7));
                    model.setEnd_date_time(c.getString(8));
                    // weeks is stored from 0 to 255 and narrowed back to a byte, so a stored 200
                    // comes back as -56.
                    model.setWeeks((byte) c.getInt(9));
                    list.add(model);
                }
            } finally {
                c.close();
            }
            return list;
        }
    }

    /** Inserts the entry for model.getLock_id(); its id is ignored. */
    public void addCardPsw(CardPswModel model) {
        synchronized (LOCK) {
            // card_psw has no unique key besides _id, so the same card or password can be added to
            // one lock more than once.
            wdb().insert("card_psw", null, cardPswValues(model));
        }
    }

    public void delCardPsw(int id) {
        synchronized (LOCK) {
            // Deletes by row id, so rows of the same card on other locks stay.
            wdb().delete("card_psw", "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    /** Writes every field of the entry with model.getId(). */
    public void updateCardPsw(CardPswModel model) {
        synchronized (LOCK) {
            wdb().update("card_psw", cardPswValues(model), "_id = ?", new String[]{String.valueOf(model.getId())});
        }
    }

    private ContentValues cardPswValues(CardPswModel model) {
        ContentValues cv = new ContentValues();
        cv.put("lock_id", model.getLock_id());
        cv.put("card", model.getCard());
        cv.put("name", model.getName());
        cv.put("password", model.getPassword());
        cv.put("encrypt", model.getEncrypt());
        cv.put("counter_lock", model.getCounter_lock());
        cv.put("start_date_time", model.getStart_date_time());
        cv.put("end_date_time", model.getEnd_date_time());
        // & 0xff stores weeks unsigned; getCardPsw casts it back to a byte.
        cv.put("weeks", model.getWeeks() & 0xff);
        return cv;
    }

    // ---- MC/SC sections ----

    public List<McScSectionModel> getAllMcScSection() {
        synchronized (LOCK) {
            List<McScSectionModel> list = new ArrayList<McScSectionModel>();
            Cursor c = rdb().rawQuery("SELECT mc, sc, section FROM mcsc_section ORDER BY mc, sc", null);
            try {
                while (c.moveToNext()) {
                    McScSectionModel model = new McScSectionModel();
                    model.setMc(c.getInt(0));
                    model.setSc(c.getInt(1));
                    model.setSection(c.getInt(2));
                    list.add(model);
                }
            } finally {
                c.close();
            }
            return list;
        }
    }

    public boolean isHaveMcScSection(int mc, int sc) {
        synchronized (LOCK) {
            return queryInt("SELECT COUNT(*) FROM mcsc_section WHERE mc = ? AND sc = ?", String.valueOf(mc), String.valueOf(sc)) > 0;
        }
    }

    public void addMsScSection(int mc, int sc, int section) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("mc", mc);
            cv.put("sc", sc);
            cv.put("section", section);
            // replace gives an existing MC/SC pair the new section instead of adding a second row.
            wdb().replace("mcsc_section", null, cv);
        }
    }

    public void delMsScSection(int mc, int sc, int section) {
        synchronized (LOCK) {
            // The section must match as well, so a pair that holds a different section is kept.
            wdb().delete("mcsc_section", "mc = ? AND sc = ? AND section = ?",
                    new String[]{String.valueOf(mc), String.valueOf(sc), String.valueOf(section)});
        }
    }

    // ---- Lock keys for the unlock screens ----

    /** The key saved for a lock's MAC address, or "" if none. */
    public String getLockKey(String mac) {
        synchronized (LOCK) {
            String pwd = queryString("SELECT pwd FROM lock_key WHERE mac = ?", mac);
            // A missing key comes back as "", so callers cannot tell it apart from a key saved as
            // "".
            return pwd == null ? "" : pwd;
        }
    }

    public void relaceLockKey(String mac, String pwd) {
        synchronized (LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("mac", mac);
            cv.put("pwd", pwd);
            // One key per MAC address; saving again overwrites the earlier key.
            wdb().replace("lock_key", null, cv);
        }
    }
}
