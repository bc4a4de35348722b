/*
 * Holds one tag row (owning profile id, name, category, value) and inserts or updates it through
 * the DatabaseHandler taken from ProfileListActivity when the object is built; setDb_handler can
 * replace that handler. Each write opens a writable database and closes it afterwards.
 */
package com.fenmeren.shared.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenmeren.shared.main.ProfileListActivity;

public final class DBTag {

	// Database Handler
	DatabaseHandler db_handler = ProfileListActivity.DATABASE_HANDLER;
	
	// Fields
	private int id;
	/**
	 * Id of the owning profile row; DBProfile.deleteProfile and DBProfile.deleteTags remove tags
	 * by this value.
	 */
	private int id_profile;
	private String name;
	private String category;
	private String value;
	
	// Empty constructor
	public DBTag() {

	}

	//Constructor
	public DBTag(String name, String category, String value, int id_profile) {
		this.name = name;
		this.category = category;
		this.value = value;
		this.id_profile = id_profile;
	}

	/**
	 * Inserts a new row but discards the id SQLite assigns, so this object's id stays as it was. A
	 * later updateTag on the same object targets that old id, not the new row.
	 */
	public void SaveTag() {
		// inserting row
		SQLiteDatabase db = this.getDb_handler().getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("id_profile", this.getId_profile());
		values.put("name", this.getName());
		values.put("category", this.getCategory());
		values.put("value", this.getValue());
		// inserting row
		db.insert(this.getDb_handler().getTABLE_TAG(), null, values);
		db.close();
	}
	
	/**
	 * Rewrites all four data columns of the row whose id equals getId(), id_profile included, so
	 * setting a different profile id moves the tag to that profile.
	 */
	public void updateTag() {
		
		String KEY_TAG_ID = this.getDb_handler().getTAG_ID();
		
		// updating row
		SQLiteDatabase db = this.getDb_handler().getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("id_profile", this.getId_profile());
		values.put("name", this.getName());
		values.put("category", this.getCategory());
		values.put("value", this.getValue());
		
		// updating row
		db.update(this.getDb_handler().getTABLE_TAG(), values, KEY_TAG_ID + "=?",
				new String[] { Integer.toString(this.getId()) });
		
		db.close();
	}
	
	// Setter and Getter
	public DatabaseHandler getDb_handler() {
		return db_handler;
	}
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
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public int getId_profile() {
		return id_profile;
	}
	public void setId_profile(int id_profile) {
		this.id_profile = id_profile;
	}
	
	// Statics (globals)
	public static final String C_WIRE = "C_WIRE";
	public static final String C_RADIO = "C_RADIO";
	public static final String C_LOADS = "C_LOADS";
	public static final String C_ACTIVATIONS = "C_ACTIVATIONS";
	
}
