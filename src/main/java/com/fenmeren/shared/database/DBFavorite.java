package com.fenmeren.shared.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenmeren.shared.main.ProfileListActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * DBFavorite class manage a favorite, enabling database storage
 */
public final class DBFavorite {
    // Name of the favorite that the image is representing
    private String name;
    // Name of the image of the button
    private String image_name;
    // Command string of the favorite
    private String command_string;
    // Position of the command in the layout profile
    private int position;
    // Timestamp of the favorite
    private Date timestamp;
    // Custom command flag
    private boolean custom;
    // Id of the database Favorite table
    private int id;
    // Id of the profile the favorite belongs to
    private int id_profile;
    // Handler of the database management
    DatabaseHandler db_handler = ProfileListActivity.DATABASE_HANDLER;

    // Image compatibility for old images
    private static final HashMap<String, String> IMAGE_NEW2OLD_MAP = new HashMap<String, String>();
    private static final HashMap<String, String> IMAGE_OLD2NEW_MAP;

    static {
        IMAGE_NEW2OLD_MAP.put("speaker", "sound_off");
        IMAGE_NEW2OLD_MAP.put("forbidden", "no");

        // The reverse map is built by swapping each pair, so old names must be unique; a repeated
        // old name would map back to only one new name.
        IMAGE_OLD2NEW_MAP = new HashMap<String, String>();
        for (Map.Entry<String, String> entry: IMAGE_NEW2OLD_MAP.entrySet()) {
            IMAGE_OLD2NEW_MAP.put(entry.getValue(), entry.getKey());
        }
    }

    // User-custom command
    public static final String USER_COMMAND_IMAGE = "user_command";

    // Constructor
    public DBFavorite()
    {
    }

    // Constructor
    public DBFavorite(String name, String image_name, String command_string,
                      int position, Date timestamp, boolean custom, int id_profile)
    {
        this.name = name;
        this.image_name = image_name;
        this.command_string = command_string;
        this.position = position;
        this.timestamp = timestamp;
        this.custom = custom;
        this.id_profile = id_profile;
    }

    // Function to save the Favorite in the database
    public void SaveFavorite()
    {
        // No id is written here and the id returned by insert is discarded, so getId() still holds
        // its previous value after saving.
        SQLiteDatabase db = getDb_handler().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_profile", getId_profile());
        values.put("name", getName());
        values.put("image_name", getImage_name());
        values.put("command_string", getCommand_string());
        values.put("position", getPosition());
        // Throws NullPointerException when no timestamp is set; the date is stored as its
        // toString() text.
        values.put("timestamp", getTimestamp().toString());
        values.put("isCustom", getIsCustom());

        db.insert(getDb_handler().getTABLE_FAVORITE(), null, values);
        db.close();
    }

    // Function to delete the Favorite in the database
    public void deleteFavorite()
    {
        // Removes the row whose id equals getId(); nothing in this object changes.
        DatabaseHandler db_handler = getDb_handler();
        SQLiteDatabase db = db_handler.getWritableDatabase();

        // Deleting from database single record
        db.delete("Favorite", db_handler.getFAVORITE_ID()+"=?",
                new String[]{Integer.toString(getId())});

        db.close();
    }

    // Function to update the Favorite in the database
    public void updateFavorite()
    {
        DatabaseHandler db_handler = getDb_handler();
        SQLiteDatabase db = db_handler.getWritableDatabase();

        // Writes the same columns as SaveFavorite; the row is matched on getId(), so that must
        // already hold an existing row's id.
        ContentValues values = new ContentValues();
        values.put("id_profile", getId_profile());
        values.put("name", getName());
        values.put("image_name", getImage_name());
        values.put("command_string", getCommand_string());
        values.put("position", getPosition());
        values.put("timestamp", getTimestamp().toString());
        values.put("isCustom", getIsCustom());

        // Updating row
        db.update(getDb_handler().getTABLE_FAVORITE(), values, db_handler.getFAVORITE_ID()+"=?",
                new String[]{Integer.toString(getId())});
        db.close();
    }

    // Setters and getters
    public DatabaseHandler getDb_handler() {
        return db_handler;
    }
    /**
     * The handler defaults to ProfileListActivity.DATABASE_HANDLER as read when this object was
     * created; this overrides it for this instance only.
     */
    public void setDb_handler(DatabaseHandler db_handler) {
        this.db_handler = db_handler;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getImage_name() {
        return image_name;
    }
    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }
    /**
     * Gives the old image name for a new one, e.g. "speaker" gives "sound_off"; names without a
     * mapping, and null, come back unchanged.
     */
    public String getCompatibleImage_name() {
        String name = IMAGE_NEW2OLD_MAP.get(image_name);
        if(name == null) {
            name = image_name;
        }
        return name;
    }
    /**
     * Reverse of getCompatibleImage_name: "no" is stored as "forbidden", and unmapped names are
     * stored as given.
     */
    public void setCompatibleImage_name(String image_name) {
        String name = IMAGE_OLD2NEW_MAP.get(image_name);
        if(name == null) {
            name = image_name;
        }
        this.image_name = name;
    }
    public String getCommand_string() {
        return command_string;
    }
    public void setCommand_string(String command_string) {
        this.command_string = command_string;
    }
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public Date getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
    public int getId_profile() {
        return id_profile;
    }
    public void setId_profile(int id_profile) {
        this.id_profile = id_profile;
    }
    public boolean getIsCustom() {
        return custom;
    }
    public void setIsCustom(boolean custom) {
        this.custom = custom;
    }
    // Checks whether an old image name denotes a user-custom command
    public static boolean oldIsCustom(String old_image) {
        // Exact, case-sensitive match on three spellings; null gives false.
        return (USER_COMMAND_IMAGE.equals(old_image)
                || "28_star".equals(old_image)
                || "28-star.png".equals(old_image));
    }
}
