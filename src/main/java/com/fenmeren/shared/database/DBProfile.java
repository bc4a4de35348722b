/*
 * Holds one profile row and reads and writes it, along with its tag and favorite rows, through the
 * DatabaseHandler taken from ProfileListActivity when the object is built. setDb_handler can
 * replace that handler, as the importer's storeIntoDatabase does. Every database method opens a
 * writable database, runs its statements keyed by the profile id and closes the database before
 * returning. SaveProfile and updateProfile write the same seven columns and store the timestamp as
 * Date.toString() text, the same form getFavorites parses back for favorites. Static helpers pick
 * a default country and dialing prefix from the SIM or locale, and check prefixes and numbers with
 * libphonenumber.
 */
package com.fenmeren.shared.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.fenmeren.shared.main.ProfileListActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class DBProfile {
	
	// Database Handler
	DatabaseHandler db_handler = ProfileListActivity.DATABASE_HANDLER;
	
	// Fields
	private int id;
	private String name;
	private String sim_number;
	private String access_code;
	private String device;
	private int position;
	/**
	 * Must be non-null before SaveProfile or updateProfile, since both call toString() on it.
	 */
	private Date timestamp;
	/**
	 * Dialing prefix such as "+39"; when it is null or empty, getPrefixOrDefault falls back to the
	 * device's default.
	 */
	private String prefix;
	
	// Empty constructor
	public DBProfile() {
		
	}

	//Constructor
	public DBProfile(String name, String sim_number, String access_code,
			String device, int position, Date timestamp, String prefix) {
		this.name = name;
		this.sim_number = sim_number;
		this.access_code = access_code;
		this.device = device;
		this.position = position;
		this.timestamp = timestamp;
		this.prefix = prefix;
	}
	/**
	 * Inserts a new row from the current fields and returns the row id SQLite assigns, or -1 if
	 * the insert fails. The id field itself is not updated, so callers must set it before calling
	 * updateProfile or deleteProfile.
	 */
	public long SaveProfile() {
		
		// inserting row
		SQLiteDatabase db = this.getDb_handler().getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("name", this.getName());
		values.put("sim", this.getSim_number());
		values.put("accessCode", this.getAccess_code());
		values.put("device", this.getDevice());
		values.put("position", this.getPosition());
		values.put("timestamp", this.getTimestamp().toString());
		values.put("prefix", this.getPrefix());
		
		// inserting row
		long id = db.insert(this.getDb_handler().getTABLE_PROFILE(), null, values);
		db.close();
		
		return id;
	}
	/**
	 * Removes the tag and favorite rows that carry this profile's id before removing the profile
	 * row itself, so no child row is left pointing at a deleted profile.
	 */
	public void deleteProfile() {
		
		String KEY_PROFILE_ID = this.getDb_handler().getPROFILE_ID();
		String KEY_TAG_ID_PROFILE = this.getDb_handler().getTAG_ID_PROFILE();
		String KEY_FAVORITE_ID_PROFILE = this.getDb_handler().getFAVORITE_ID_PROFILE();
		
		SQLiteDatabase db = this.getDb_handler().getWritableDatabase();
		
		// delete tags
		db.delete("Tag", KEY_TAG_ID_PROFILE + "=?",
				new String[] { Integer.toString(this.getId()) });
		// delete favorites
		db.delete("Favorite", KEY_FAVORITE_ID_PROFILE + "=?",
				new String[] { Integer.toString(this.getId()) });
		// delete profile
		db.delete("Profile", KEY_PROFILE_ID + "=?",
				new String[] { Integer.toString(this.getId()) });
		
		db.close();
	}
	/**
	 * Overwrites every column of the row whose id equals getId(); if no row matches, nothing
	 * changes and no error is raised.
	 */
	public void updateProfile() {
		
		String KEY_PROFILE_ID = this.getDb_handler().getPROFILE_ID();
		
		// updating row
		SQLiteDatabase db = this.getDb_handler().getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("name", this.getName());
		cv.put("sim", this.getSim_number());
		cv.put("accessCode", this.getAccess_code());
		cv.put("device", this.getDevice());
		cv.put("position", this.getPosition());
		cv.put("timestamp", this.getTimestamp().toString());
		cv.put("prefix", this.getPrefix());
		// updating row
		db.update(this.getDb_handler().getTABLE_PROFILE(), cv, KEY_PROFILE_ID + "=?",
				new String[] { Integer.toString(this.getId()) });
		
		db.close();
	}
	/**
	 * Returns an empty list, never null, when the profile has no favorites, unlike getTags.
	 */
	public ArrayList<DBFavorite> getFavorites (){
		
		ArrayList<DBFavorite> favorites = new ArrayList<DBFavorite>();
		
		SQLiteDatabase db = this.getDb_handler().getWritableDatabase();
		// Favorites are sorted by position, with timestamp breaking ties.
		String selectQuery = "SELECT * FROM Favorite WHERE id_profile = " + this.getId() + " ORDER BY position, timestamp";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
            do {
            	DBFavorite favorite = new DBFavorite();
            	favorite.setId(cursor.getInt(0));
            	favorite.setId_profile(cursor.getInt(1));
				favorite.setName(cursor.getString(2));
				favorite.setImage_name(cursor.getString(3));
				favorite.setCommand_string(cursor.getString(4));
				favorite.setPosition(cursor.getInt(5));
				// Column 7 holds isCustom as an integer, and any positive value counts as true.
				favorite.setIsCustom(cursor.getInt(7) > 0);
				// The pattern matches Date.toString() output, which is how timestamps are stored;
				// the English locale keeps day and month names parseable when the device uses
				// another language.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
				// If parsing fails, the favorite gets the current time instead of its stored one.
				Date d = new Date();
				try {
					d = sdf.parse(cursor.getString(6));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				favorite.setTimestamp(d);
				favorites.add(favorite);
            } while (cursor.moveToNext());
        }
		cursor.close();
		db.close(); 
		
		return favorites;
	}
	public ArrayList<DBTag> getTags (String category){
		
		ArrayList<DBTag> tags = new ArrayList<DBTag>();
		
		SQLiteDatabase db = this.getDb_handler().getWritableDatabase();
		// The profile id is concatenated into the query while the category is bound as a
		// parameter; a null category becomes the literal string "null" through String.valueOf.
		String selectQuery = "SELECT * FROM Tag WHERE id_profile = " + this.id + " AND category = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(category) });
		if (cursor.moveToFirst()) {
            do {
            	DBTag tag = new DBTag();
            	tag.setId(cursor.getInt(0));
            	tag.setId_profile(cursor.getInt(1));
				tag.setName(cursor.getString(2));
				tag.setCategory(cursor.getString(3));
				tag.setValue(cursor.getString(4));
				tags.add(tag);
            } while (cursor.moveToNext());
        }
		cursor.close();
		db.close(); 
		
		// Return List of Tags, or null if there are none
		if (tags.size() > 0)
			return tags;
		else
			return null;	
	}
	public void deleteFavourites() {
		
		String KEY_FAVORITE_ID_PROFILE = this.getDb_handler().getFAVORITE_ID_PROFILE();
		
		SQLiteDatabase db = this.getDb_handler().getWritableDatabase();

		// delete favorites
		db.delete("Favorite", KEY_FAVORITE_ID_PROFILE + "=?",
				new String[] { Integer.toString(this.getId()) });

		db.close();
	}
	public void deleteTags() {
		
		String KEY_TAG_ID_PROFILE = this.getDb_handler().getTAG_ID_PROFILE();
		
		SQLiteDatabase db = this.getDb_handler().getWritableDatabase();

		// delete tags
		db.delete("Tag", KEY_TAG_ID_PROFILE + "=?",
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
	public String getSim_number() {
		return sim_number;
	}
	public void setSim_number(String sim_number) {
		this.sim_number = sim_number;
	}
	public String getAccess_code() {
		return access_code;
	}
	public void setAccess_code(String access_code) {
		this.access_code = access_code;
	}
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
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
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getPrefixOrDefault(Context context) {
		// For example, a null or "" prefix returns getDefaultPrefix(context), which is "+39" for
		// an Italian SIM, while "+44" is returned as is.
		return (prefix == null || prefix.isEmpty()) ? getDefaultPrefix(context) : prefix;
	}
	
	/*
	 * 	Static utility functions
	 */
	
	/// Return the upper-case 2-letter country code of the current country.
	/// This function uses the SIM country, then the default locale.
	/// result: the 2-letter country code, "IT" if none could be determined
	public static String getDefaultCountry(Context context)
	{
		// Any failure here, such as a missing telephony service or a null SIM country, is
		// swallowed and leaves result null, so the locale step runs.
		String result = null;
		try {
			final TelephonyManager tel = (TelephonyManager) context.getSystemService
					(Context.TELEPHONY_SERVICE);
			result = tel.getSimCountryIso().trim().toUpperCase();
		}catch(Throwable t){}
		
		// valid checks only for two characters, so an empty SIM country, as with no SIM inserted,
		// falls through to the locale.
		if(!valid(result)) {
			try {
				result = Locale.getDefault().getCountry();
			}catch(Throwable t){}
		}
		// A locale without a country gives "", which also fails, so the result ends as "IT".
		if(!valid(result))
			result = "IT";
		return(result);
	}
	
	/// Return the phone prefix associated with the currently active country.
	/// result: the prefix as "+" followed by the country code, "+39" on error
	public static String getDefaultPrefix(Context context)
	{
		try {
			String country = getDefaultCountry(context);
			final PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
			// The two-letter region maps to its calling code, for example "IT" to 39, which
			// code2str turns into "+39".
			int pref = pnu.getCountryCodeForRegion(country);
			return(code2str(pref));
		}catch(Throwable t){
			return("+39");
		}
	}
	
	/// Return whether the provided telephone number is a valid one with prefix
	public static boolean isValidNumber(String number)
	{
		try {
			final PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
			// With a null default region, libphonenumber accepts only numbers written with a
			// leading "+"; a national number without one throws and yields false.
			return(pnu.parse(number, null).hasCountryCode());
		}catch(Throwable t){
			return false;
		}
	}
	
	/// Return whether the provided prefix is valid
	public static boolean isValidPrefix(String prefix)
	{
		try {
			// An empty string makes charAt throw and a null makes the call throw, and both cases
			// end in the catch as false.
			if(prefix.charAt(0) != '+')
				return(false);
			
			// Everything after "+" must parse as an int, so "+39" gives 39, while "+" alone or "+3
			// 9" throws and returns false.
			int pfx = Integer.parseInt(prefix.substring(1));
			final PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
			String country = pnu.getRegionCodeForCountryCode(pfx);
			// libphonenumber returns "ZZ" for a calling code it does not know, so only assigned
			// codes pass.
			return((country != null) && !country.isEmpty() && !"ZZ".equalsIgnoreCase(country));
		}catch(Throwable t){
			return false;
		}
	}
	
	/*
	 * 	Private utility functions
	 */
	
	/// Convert a country code to a phone prefix string
	private static String code2str(int code)
	{
		return("+" + code);
	}
	
	/// Return whether the provided x is a 2-letter country code
	private static boolean valid(String x)
	{
		// Only the length is checked, so any two characters pass, letters or not.
		return((x != null) && (x.length() == 2));
	}
	
}
