/*
 * Defines the SQLite schema for profiles, their favorites and their tags, and maps rows from those
 * tables into DBProfile, DBFavorite and DBTag objects. SQLiteOpenHelper calls onCreate for a new
 * file, onUpgrade to migrate older files step by step up to DATABASE_VERSION, and onOpen on every
 * open to turn on foreign keys. The read methods open the database, read each cursor row by fixed
 * column index, and close the cursor and the database before returning. The static DATABASE_PATH
 * is shared by all instances and is overwritten by every constructor call.
 */
package com.fenmeren.shared.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.fenmeren.shared.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseHandler extends SQLiteOpenHelper {

    public static String getDATABASE_PATH() {
        return DATABASE_PATH;
    }

    public static void setDATABASE_PATH(String path) {
        DATABASE_PATH = path;
    }

    /**
     * Holds the app's files directory as a string; it stays null until a DatabaseHandler is first
     * constructed.
     */
    private static String DATABASE_PATH;

    /**
     * The file name is the localized app_name resource plus "_DB.db", so an app named "Alarm" uses
     * "Alarm_DB.db".
     */
    public static String getDATABASE_NAME(Context context) {
        return context.getResources().getString(R.string.app_name) + DATABASE_BASE;
    }

    public static int getDATABASE_VERSION() {
        return DATABASE_VERSION;
    }

    private static final String DATABASE_BASE = "_DB.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, and
     * onUpgrade has steps for moving from 1 up to 4.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * These instance accessors return the same static constants as the public fields below.
     */
    public String getTABLE_PROFILE() {
        return TABLE_PROFILE;
    }

    public String getPROFILE_ID() {
        return PROFILE_ID;
    }

    public String getPROFILE_NAME() {
        return PROFILE_NAME;
    }

    public String getPROFILE_SIM() {
        return PROFILE_SIM;
    }

    public String getPROFILE_ACCESS_CODE() {
        return PROFILE_ACCESS_CODE;
    }

    public String getPROFILE_DEVICE() {
        return PROFILE_DEVICE;
    }

    public String getPROFILE_POSITION() {
        return PROFILE_POSITION;
    }

    public String getPROFILE_TIMESTAMP() {
        return PROFILE_TIMESTAMP;
    }

    public String getPROFILE_PREFIX() {
        return PROFILE_PREFIX;
    }

    public String getTABLE_FAVORITE() {
        return TABLE_FAVORITE;
    }

    public String getFAVORITE_ID() {
        return FAVORITE_ID;
    }

    public String getFAVORITE_ID_PROFILE() {
        return FAVORITE_ID_PROFILE;
    }

    public String getFAVORITE_NAME() {
        return FAVORITE_NAME;
    }

    public String getFAVORITE_IMAGE_NAME() {
        return FAVORITE_IMAGE_NAME;
    }

    public String getFAVORITE_COMMAND_STRING() {
        return FAVORITE_COMMAND_STRING;
    }

    public String getFAVORITE_POSITION() {
        return FAVORITE_POSITION;
    }

    public String getFAVORITE_TIMESTAMP() {
        return FAVORITE_TIMESTAMP;
    }

    public String getTABLE_TAG() {
        return TABLE_TAG;
    }

    public String getTAG_ID() {
        return TAG_ID;
    }

    public String getTAG_ID_PROFILE() {
        return TAG_ID_PROFILE;
    }

    public String getTAG_NAME() {
        return TAG_NAME;
    }

    public String getTAG_CATEGORY() {
        return TAG_CATEGORY;
    }

    public String getTAG_VALUE() {
        return TAG_VALUE;
    }

    /**
     * The column order in CREATE_PROFILE_TABLE sets the cursor indexes that getAllProfiles reads,
     * so reordering columns here breaks that mapping.
     */
    public static final String TABLE_PROFILE = "Profile";
    public static final String PROFILE_ID = "id";
    public static final String PROFILE_NAME = "name";
    public static final String PROFILE_SIM = "sim";
    public static final String PROFILE_ACCESS_CODE = "accessCode";
    public static final String PROFILE_DEVICE = "device";
    public static final String PROFILE_POSITION = "position";
    public static final String PROFILE_TIMESTAMP = "timestamp";
    public static final String PROFILE_PREFIX = "prefix";

    private static final String CREATE_PROFILE_TABLE = "CREATE TABLE " + TABLE_PROFILE + "("
            + PROFILE_ID + " INTEGER,"
            + PROFILE_NAME + " VARCHAR(255),"
            + PROFILE_SIM + " VARCHAR(255),"
            + PROFILE_ACCESS_CODE + " VARCHAR(255),"
            + PROFILE_DEVICE + " VARCHAR(255),"
            + PROFILE_POSITION + " INTEGER(16),"
            + PROFILE_TIMESTAMP + " DATETIME,"
            + PROFILE_PREFIX + " VARCHAR(10),"
            + " PRIMARY KEY (" + PROFILE_ID + ")" +
            ")";

    public static final String TABLE_FAVORITE = "Favorite";
    public static final String FAVORITE_ID = "id";
    public static final String FAVORITE_ID_PROFILE = "id_profile";
    public static final String FAVORITE_NAME = "name";
    public static final String FAVORITE_IMAGE_NAME = "image_name";
    public static final String FAVORITE_COMMAND_STRING = "command_string";
    public static final String FAVORITE_POSITION = "position";
    public static final String FAVORITE_TIMESTAMP = "timestamp";
    public static final String FAVORITE_ISCUSTOM = "isCustom";

    /**
     * The isCustom column comes last, at index 7, which is where the favorite readers expect it;
     * ALTER TABLE ADD COLUMN in onUpgrade also appends it at the end.
     */
    private static final String CREATE_FAVORITE_TABLE = "CREATE TABLE " + TABLE_FAVORITE + "("
            + FAVORITE_ID + " INTEGER,"
            + FAVORITE_ID_PROFILE + " INTEGER,"
            + FAVORITE_NAME + " VARCHAR(255),"
            + FAVORITE_IMAGE_NAME + " VARCHAR(255),"
            + FAVORITE_COMMAND_STRING + " VARCHAR(255),"
            + FAVORITE_POSITION + " INTEGER,"
            + FAVORITE_TIMESTAMP + " DATETIME,"
            + FAVORITE_ISCUSTOM + " INTEGER,"
            + " PRIMARY KEY (" + FAVORITE_ID + ")," +
            " FOREIGN KEY (" + FAVORITE_ID_PROFILE + ") REFERENCES " + TABLE_PROFILE + " (" + PROFILE_ID + ")" +
            ")";

    public static final String TABLE_TAG = "Tag";
    public static final String TAG_ID = "id";
    public static final String TAG_ID_PROFILE = "id_profile";
    public static final String TAG_NAME = "name";
    public static final String TAG_CATEGORY = "category";
    public static final String TAG_VALUE = "value";

    private static final String CREATE_TAG_TABLE = "CREATE TABLE " + TABLE_TAG + "("
            + TAG_ID + " INTEGER,"
            + TAG_ID_PROFILE + " INTEGER,"
            + TAG_NAME + " VARCHAR(255),"
            + TAG_CATEGORY + " VARCHAR(255),"
            + TAG_VALUE + " VARCHAR(255),"
            + " PRIMARY KEY (" + TAG_ID + ")," +
            " FOREIGN KEY (" + TAG_ID_PROFILE + ") REFERENCES " + TABLE_PROFILE + " (" + PROFILE_ID + ")" +
            ")";

    public DatabaseHandler(Context context) {
        super(context, getDATABASE_NAME(context), null, DATABASE_VERSION);
        // Each construction overwrites the shared static path, so the last context used wins.
        setDATABASE_PATH(context.getFilesDir().toString());
    }

    // Create the database tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the version-4 layout directly, including prefix and isCustom, so a new file never
        // goes through onUpgrade.
        db.execSQL(CREATE_PROFILE_TABLE);
        db.execSQL(CREATE_FAVORITE_TABLE);
        db.execSQL(CREATE_TAG_TABLE);
    }

    @SuppressLint("NewApi")
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite leaves foreign key enforcement off on each new connection, so it is switched on
        // here for every open on API 16 and later; below that, the REFERENCES clauses are not
        // enforced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The three arrays are parallel by index: each English label and its Italian label map to
        // the same category code.
        String[] OLD_CATEGORY_ENG = {"Wire inputs", "Wireless inputs", "Activations", "Loads"};
        String[] OLD_CATEGORY_ITA = {"Ingressi filari", "Ingressi radio", "Attivazioni", "Carichi"};
        String[] NEW_CATEGORY_STR = {"C_WIRE", "C_RADIO", "C_ACTIVATIONS", "C_LOADS"};

        // The blocks below are cumulative and run in order, so an upgrade from 1 to 4 applies
        // every step; the version-1 steps require oldVersion to be exactly 1.
        if (oldVersion == 1 && newVersion >= 2) {
            // Must update their tag category with some new string.
            for (int i = 0; i < NEW_CATEGORY_STR.length; i++) {
                ContentValues cv = new ContentValues();
                cv.put(TAG_CATEGORY, NEW_CATEGORY_STR[i]);
                // For i = 1, rows whose category is "Wireless inputs" or "Ingressi radio" become
                // "C_RADIO"; other categories are left unchanged.
                db.update(TABLE_TAG, cv, "(" + TAG_CATEGORY + "=?) OR (" + TAG_CATEGORY + "=?)", new String[]{OLD_CATEGORY_ENG[i], OLD_CATEGORY_ITA[i]});
            }
        }

        // Must add the country code phone prefix to the profile table.
        if (oldVersion == 1 && newVersion >= 2) {
            // Existing profiles get NULL in the new prefix column.
            db.execSQL("ALTER TABLE " + TABLE_PROFILE + " ADD COLUMN " + PROFILE_PREFIX + " VARCHAR(10)");
        }

        if (oldVersion <= 2 && newVersion >= 3) {
            // IF EXISTS lets this step succeed even when either table is absent.
            db.execSQL("DROP TABLE IF EXISTS Parameter");
            db.execSQL("DROP TABLE IF EXISTS Command");
        }

        if (oldVersion <= 2 && newVersion >= 3) {
            // Prepends the literal "{code}" to every command, so "1234" becomes "{code}1234"; in
            // SQLite, NULL || text stays NULL.
            db.execSQL("UPDATE " + TABLE_FAVORITE + " SET command_string = '{code}' || command_string");
        }

        if (oldVersion <= 2 && newVersion >= 3) {
            // Rebuild the tag table, dropping the rows without a name
            db.beginTransaction();
            try {
                String sql = "ALTER TABLE " + TABLE_TAG + " RENAME TO temp";
                db.execSQL(sql);
                // The new Tag table is created from the current CREATE_TAG_TABLE while the old
                // rows wait in temp.
                db.execSQL(CREATE_TAG_TABLE);
                // Inserting NULL into the integer primary key makes SQLite assign fresh ids, so
                // the kept tags are renumbered. The trim/ifnull test drops rows whose name is
                // NULL, empty or only spaces, such as "  ".
                sql = String.format("INSERT INTO %s SELECT ", TABLE_TAG) + String.format("NULL, %s, %s, %s, %s", TAG_ID_PROFILE, TAG_NAME, TAG_CATEGORY, TAG_VALUE) + " FROM temp WHERE (trim(ifnull(" + TAG_NAME + ", '')) != '')";
                db.execSQL(sql);
                db.execSQL("DROP TABLE temp");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion <= 3 && newVersion >= 4) {
            // add the isCustom column
            db.execSQL("ALTER TABLE " + TABLE_FAVORITE + " ADD COLUMN " + FAVORITE_ISCUSTOM + " INTEGER");
            // The match ignores case, so an image named "28_STAR" gets 1 and "alarm" gets 0; a
            // NULL image name falls to ELSE and gets 0.
            db.execSQL("UPDATE " + TABLE_FAVORITE + " SET " + FAVORITE_ISCUSTOM +  " = CASE LOWER(" + FAVORITE_IMAGE_NAME + ") WHEN 'user_command' THEN 1 WHEN '28_star' THEN 1 WHEN '28-star.png' THEN 1 ELSE 0 END");
        }
    }

    // Get all saved own profiles
    public ArrayList<DBProfile> getAllProfiles() {
        ArrayList<DBProfile> profilesList = new ArrayList<DBProfile>();

        // Profiles come back sorted by position, and ties are broken by the timestamp column's
        // stored value.
        String selectQuery = "SELECT * FROM " + TABLE_PROFILE +" ORDER BY "+PROFILE_POSITION+", "+PROFILE_TIMESTAMP;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DBProfile profile = new DBProfile();
                // Indexes follow the column order of SELECT *: the prefix is the eighth column (7)
                // and the timestamp is the seventh (6).
                profile.setId(cursor.getInt(0));
                profile.setName(cursor.getString(1));
                profile.setSim_number(cursor.getString(2));
                profile.setAccess_code(cursor.getString(3));
                profile.setDevice(cursor.getString(4));
                profile.setPosition(cursor.getInt(5));
                profile.setPrefix(cursor.getString(7));

                String timestamp = cursor.getString(6);
                // The timestamp text is parsed with this English-locale pattern; if parsing fails,
                // the date stays at the time of this read.
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                Date date = new Date();
                try {
                    date = format.parse(timestamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                profile.setTimestamp(date);

                profilesList.add(profile);

            } while (cursor.moveToNext());
        }
        cursor.close();
        // The database is closed after every read, so each call reopens it through
        // getWritableDatabase.
        db.close();
        return profilesList;
    }

    // Get all saved favorites
    public List<DBFavorite> getAllFavorites() {
        // Passing null skips the WHERE clause, so favorites from every profile are returned.
        return getAllFavorites(null);
    }

    public List<DBFavorite> getAllFavorites(Integer profileId) {
        List<DBFavorite> favoritesList = new ArrayList<DBFavorite>();
        // Form the query
        String selectQuery = "SELECT * FROM " + TABLE_FAVORITE;
        String[] selectionArgs = null;

        if (profileId != null) {
            // The profile id is bound as a ? argument rather than concatenated into the SQL text.
            selectQuery = selectQuery + " WHERE " + FAVORITE_ID_PROFILE + "=?";
            selectionArgs = new String[]{profileId.toString()};
        }

        selectQuery = selectQuery +" ORDER BY "+FAVORITE_POSITION+", "+FAVORITE_TIMESTAMP;

        // Retrieve the favorites
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        if (cursor.moveToFirst()) {
            do {
                DBFavorite favorite = new DBFavorite();
                favorite.setId(cursor.getInt(0));
                favorite.setId_profile(cursor.getInt(1));
                favorite.setName(cursor.getString(2));
                favorite.setImage_name(cursor.getString(3));
                favorite.setCommand_string(cursor.getString(4));
                favorite.setPosition(cursor.getInt(5));
                // isCustom becomes true for any stored value above 0, which after the version-4
                // migration means 1.
                favorite.setIsCustom(cursor.getInt(7) > 0);
                String timestamp = cursor.getString(6);
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                Date date = new Date();
                try {
                    date = format.parse(timestamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                favorite.setTimestamp(date);

                favoritesList.add(favorite);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return favoritesList;
    }

    // Get all saved tags
    public List<DBTag> getAllTags() {
        // With null, neither the filter nor the ORDER BY below is added, so every tag is returned,
        // including unnamed ones, in no set order.
        return getAllTags(null);
    }
    public List<DBTag> getAllTags(Integer profileId) {
        List<DBTag> tagsList = new ArrayList<DBTag>();
        // Form the query
        String selectQuery = "SELECT * FROM " + TABLE_TAG;
        String[] selectionArgs = null;

        if (profileId != null) {
            // Unlike the tag migration, this test does not trim, so a name made only of spaces
            // still passes.
            selectQuery = selectQuery + " WHERE " + TAG_ID_PROFILE + "=? AND ifnull(" + TAG_NAME + ",'') != ''";
            // The ORDER BY is added only in the filtered case, grouping that profile's tags by
            // category text.
            selectQuery = selectQuery + " ORDER BY " + TAG_CATEGORY; // This will order them by category
            selectionArgs = new String[]{profileId.toString()};
        }

        // Retrieve the tags
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        // Parse the result
        if (cursor.moveToFirst()) {
            do {
                DBTag dbTag = new DBTag();
                dbTag.setId(cursor.getInt(0));
                dbTag.setId_profile(cursor.getInt(1));
                dbTag.setName(cursor.getString(2));
                dbTag.setCategory(cursor.getString(3));
                dbTag.setValue(cursor.getString(4));

                tagsList.add(dbTag);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return tagsList;
    }

    // Get the favorite for the specified ID
    public DBFavorite getFavoriteById(int Id) {
        DBFavorite favorite = new DBFavorite();
        // The id is an int, so concatenating it yields only digits.
        String selectQuery = "SELECT * FROM " + TABLE_FAVORITE+" WHERE "+FAVORITE_ID+" = " + Id;
        SQLiteDatabase     db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // At most one row is read; id is the primary key.
        if (cursor.moveToFirst()) {
            favorite.setId(cursor.getInt(0));
            favorite.setId_profile(cursor.getInt(1));
            favorite.setName(cursor.getString(2));
            favorite.setImage_name(cursor.getString(3));
            favorite.setCommand_string(cursor.getString(4));
            favorite.setPosition(cursor.getInt(5));
            favorite.setIsCustom(cursor.getInt(7) > 0);
            String timestamp = cursor.getString(6);
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
            Date date = new Date();
            try {
                date = format.parse(timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            favorite.setTimestamp(date);

        }
        cursor.close();
        db.close();

        // When no row matches, this returns a DBFavorite with its default field values instead of
        // null.
        return favorite;
    }

    // Delete all saved profiles
    public void deleteAllSavedProfiles() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Favorites and tags are deleted before profiles because their id_profile columns
        // reference Profile; with foreign keys on, deleting profiles first would fail while those
        // rows remain.
        db.delete(TABLE_FAVORITE, null, null);
        db.delete(TABLE_TAG, null, null);
        db.delete(TABLE_PROFILE, null, null);

        db.close();
    }

    // Count the Profiles in the DB
    public long countProfiles() {
        SQLiteDatabase db = this.getWritableDatabase();
        // The count is taken with queryNumEntries on the Profile table.
        return DatabaseUtils.queryNumEntries(db, TABLE_PROFILE);
    }
}
