package com.fenmeren.shared.database;

import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Global;
import com.fenmeren.shared.definitions.Tag;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public final class DatabaseDumper {
	
	// Supported Format Versions
	private static final int VER_NOACCESSCODE = 1; // commands may lack the "{code}" prefix
	private static final int VER_NOISCUSTOM = 2; // favorites may lack the isCustom attribute
	private static final int VER_CURRENT = 3; // format written by the exporter
	
	// XML Tags
	private static final String XML_ROOT = "configuration";
	private static final String XML_ROOT_VERSION = "version";
	private static final String XML_ENCODING = "UTF-8";
	private static final String XML_TAG_LIST = "tags";
	private static final String XML_FAVORITE_LIST = "favorites";
	private static final String XML_PROFILE = "profile";
	private static final String XML_PROFILE_NAME = "name";
	private static final String XML_PROFILE_SIM = "sim";
	private static final String XML_PROFILE_CODE = "code";
	private static final String XML_PROFILE_DEVICE = "device";
	private static final String XML_PROFILE_ORDER = "order";
	private static final String XML_PROFILE_DATE = "created";
	private static final String XML_PROFILE_PREFIX = "prefix";
	private static final String XML_TAG = "tag";
	private static final String XML_FAVORITE = "favorite";
	private static final String XML_TAG_NAME = "name";
	private static final String XML_TAG_IMAGE = "image";
	private static final String XML_TAG_CATEGORY = "category";
	private static final String XML_TAG_VALUE = "value";
	private static final String XML_TAG_ORDER = "order";
	private static final String XML_FAVORITE_NAME = "name";
	private static final String XML_FAVORITE_IMAGE = "image";
	private static final String XML_FAVORITE_COMMAND = "command";
	private static final String XML_FAVORITE_ORDER = "order";
	private static final String XML_FAVORITE_DATE = "created";
	private static final String XML_FAVORITE_CUSTOM = "isCustom";
	
	// Static Object (used to preserve state while importing)
	private static final class Record {
		
		/**
		 * Holds one profile element's data until its closing tag, so tags and favorites can be
		 * stored with the profile's new row id.
		 */
		public final DBProfile profile = new DBProfile();
		private final List<DBTag> tags = new ArrayList<DBTag>();
		private final List<DBFavorite> favorites = new ArrayList<DBFavorite>();
		
		public Record() {
			
		}
		
		public final DBTag addTag() {
			final DBTag tag = new DBTag();
			tags.add(tag);
			return(tag);
		}
		
		public final DBFavorite addFavorite() {
			final DBFavorite f = new DBFavorite();
			favorites.add(f);
			return(f);
		}
		
		/**
		 * The profile is inserted first because its new row id is needed as id_profile for every
		 * tag and favorite. A missing or unparsable "created" attribute leaves the timestamp null,
		 * and SaveProfile then throws.
		 */
		public final void storeIntoDatabase(final DatabaseHandler h) {
			profile.setDb_handler(h);
			final long profileId = profile.SaveProfile();
			for(DBTag tag : tags){
				tag.setId_profile((int)profileId);
				tag.setDb_handler(h);
				tag.SaveTag();
			}
			for(DBFavorite favorite : favorites){
				favorite.setId_profile((int)profileId);
				favorite.setDb_handler(h);
				favorite.SaveFavorite();
			}
		}
		
	}
	
	/// Import profiles, tags, and favorites from an XML stream
	/// the provided input stream WILL NOT be closed by the routine
	/// NOTE: This function HAS the responsibility to delete the ProfileListActivity
	/// data from the database! Thinks twice before calling it, as it could potentially
	/// delete long-lasty data
	/// \param h Database handler object for your database.
	/// \param input Input stream. Must be an XML file compatible
	///  with this library.
	/// \return Throw if something's gone wrong
	public static final void importFromXML(DatabaseHandler h, InputStream input) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(input, null); // let the parser determine encoding by itself
		importFromXML(h, parser);
	}
	
	/// Import profiles, tags, and favorites from an XML reader
	/// the provided reader WILL NOT be closed by the routine, as this function
	/// does not control it
	/// NOTE: This function HAS the responsibility to delete the ProfileListActivity
	/// data from the database! Thinks twice before calling it, as it could potentially
	/// delete long-lasty data
	/// \param h Database handler object for your database.
	/// \param input Input reader. Must read from an XML file compatible
	///  with this library.
	/// \return Throw if something's gone wrong
	public static final void importFromXML(DatabaseHandler h, Reader input) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(input);
		importFromXML(h, parser);
	}
	
	/// Import profiles, tags, and favorites from an XML pull parser
	/// the provided pull parser WILL NOT be closed by the routine, as this function does not control it
	/// NOTE: This function HAS the responsibility to delete the ProfileListActivity
	/// data from the database! Thinks twice before calling it, as it could potentially
	/// delete long-lasty data
	/// \param h Database handler object for your database.
	/// \param p Input pull parser. Must read from an XML file compatible
	///  with this library.
	/// \return Throw if something's gone wrong
	public static final void importFromXML(DatabaseHandler h, XmlPullParser p) throws Exception
	{
		// check input arguments
		if((h == null) || (p == null))
			throw new NullPointerException("Wrong arguments.");
		
		// profiles are kept here until the whole document has been read
		final List<Record> records = new ArrayList<Record>();
		
		// start parsing
		p.nextTag(); // should be configuration tag
		// If the document fails here or later, the existing profiles are left untouched.
		p.require(XmlPullParser.START_TAG, null, XML_ROOT);
		// A missing version attribute stays 0, which counts as version 1 or older, so both upgrade
		// fixes below apply.
		int version = 0;
		
		// analyze root attributes to get the format version
		for(int i = 0;i < p.getAttributeCount();i++) {
			final String aName = p.getAttributeName(i);
			if(XML_ROOT_VERSION.equals(aName))
				version = getIntAttrib(p, i);
		}
		
		// parse all profiles
		while(p.nextTag() != XmlPullParser.END_TAG)
		{
			// Each profile element gets a fresh Record, which is written to the database only
			// after the whole document is checked.
			final Record record = new Record();
			p.require(XmlPullParser.START_TAG, null, XML_PROFILE);
			
			// analyze attributes
			{
				final DBProfile profile = record.profile;
				for(int i = 0;i < p.getAttributeCount();i++) {
					final String aName = p.getAttributeName(i);
					if(XML_PROFILE_ORDER.equals(aName))
						profile.setPosition(getIntAttrib(p, i));
					if(XML_PROFILE_DATE.equals(aName))
						profile.setTimestamp(getDateAttrib(p, i));
				}
			}
			
			// parse document to fetch other data
			while(p.nextTag() != XmlPullParser.END_TAG)
			{
				// A child element whose name matches nothing below is not consumed, so a later
				// nextTag or require will generally throw on it.
				final String name = p.getName();
				
				if(XML_PROFILE_NAME.equals(name))
				{
					// found profile name tag
					record.profile.setName(p.nextText());
					continue;
				}
				
				if(XML_PROFILE_SIM.equals(name))
				{
					// found sim number tag
					record.profile.setSim_number(p.nextText());
					continue;
				}
				
				if(XML_PROFILE_CODE.equals(name))
				{
					// found access code tag
					record.profile.setAccess_code(p.nextText());
					continue;
				}
				
				if(XML_PROFILE_DEVICE.equals(name))
				{
					// found device tag
					record.profile.setDevice(p.nextText());
					continue;
				}
				
				if(XML_PROFILE_PREFIX.equals(name))
				{
					// found prefix tag
					record.profile.setPrefix(p.nextText());
					continue;
				}
				
				if(XML_TAG_LIST.equals(name))
				{
					// found tag list tag
					// scan for all tags
					for(;;)
					{
						// An empty list element returns END_TAG at once, so it adds no tags.
						if(p.nextTag() == XmlPullParser.END_TAG)
							break;
						
						p.require(XmlPullParser.START_TAG, null, XML_TAG);
						
						final DBTag tag = record.addTag();
						
						// parse the contents of the tag inside
						for(;;)
						{
							if(p.nextTag() == XmlPullParser.END_TAG)
								break;
							final String name2 = p.getName();
							
							if(XML_TAG_NAME.equals(name2))
							{
								// found tag name tag
								tag.setName(p.nextText());
								continue;
							}
							
							if(XML_TAG_IMAGE.equals(name2))
							{
								// found tag image tag, just ignore it for now
								p.nextText();
								continue;
							}
							
							if(XML_TAG_CATEGORY.equals(name2))
							{
								// found tag category tag
								tag.setCategory(p.nextText());
								continue;
							}
							
							if(XML_TAG_VALUE.equals(name2))
							{
								// found tag value tag
								tag.setValue(p.nextText());
								continue;
							}
							
						} // end for(;;) looking for subtags
						p.require(XmlPullParser.END_TAG, null, XML_TAG);
						
					} // end for(;;) looking for all tags
					p.require(XmlPullParser.END_TAG, null, XML_TAG_LIST);
					
					continue;
				}
				
				if(XML_FAVORITE_LIST.equals(name))
				{
					// found favorite tag list tag
					for(;;)
					{
						if(p.nextTag() == XmlPullParser.END_TAG)
							break;
						
						p.require(XmlPullParser.START_TAG, null, XML_FAVORITE);
						
						final DBFavorite favorite = record.addFavorite();
						
						// analyze favorite attributes
						boolean hasCustomAttrib = false;
						for(int i = 0;i < p.getAttributeCount();i++){
							final String aName = p.getAttributeName(i);
							// An explicit isCustom attribute wins, even in version 2 files.
							if(XML_FAVORITE_CUSTOM.equals(aName)) {
								hasCustomAttrib = true;
								favorite.setIsCustom(getBoolAttrib(p, i));
							}
							if(XML_FAVORITE_ORDER.equals(aName))
								favorite.setPosition(getIntAttrib(p, i));
							if(XML_FAVORITE_DATE.equals(aName))
								favorite.setTimestamp(getDateAttrib(p, i));
						}
						
						// Subtags may come in any order. The isCustom fallback runs only after all
						// of them are read, so it sees the image name wherever it appeared.
						for(;;)
						{
							if(p.nextTag() == XmlPullParser.END_TAG)
								break;
							final String name2 = p.getName();
							
							if(XML_FAVORITE_NAME.equals(name2))
							{
								// found favorite name tag
								favorite.setName(p.nextText());
								continue;
							}
							
							if(XML_FAVORITE_IMAGE.equals(name2))
							{
								// found favorite image tag
								favorite.setCompatibleImage_name(p.nextText());
								continue;
							}
							
							if(XML_FAVORITE_COMMAND.equals(name2))
							{
								// found favorite command tag
								String command = p.nextText();
								// Version 1 files get the prefix added unless it is already there.
								// For example, "ABC" becomes "{code}ABC".
								if((version <= VER_NOACCESSCODE) && !command.startsWith("{code}"))
									command = "{code}" + command;
								
								favorite.setCommand_string(command);
								continue;
							}
							
						} // end for(;;) looking for subtags
						// fix favorites with old format
						if((version <= VER_NOISCUSTOM) && !hasCustomAttrib)
							favorite.setIsCustom(DBFavorite.oldIsCustom(favorite.getImage_name()));
						
						p.require(XmlPullParser.END_TAG, null, XML_FAVORITE);
						
					} // end for(;;) looking for all favorites
					p.require(XmlPullParser.END_TAG, null, XML_FAVORITE_LIST);
					
					continue;
				}
				
			} // end for(;;) looking for all subtags
			
			p.require(XmlPullParser.END_TAG, null, XML_PROFILE);
			
			records.add(record);
			
		} // end for(;;) looking for all profiles
		p.require(XmlPullParser.END_TAG, null, XML_ROOT);
		
		// delete all existing profiles, then store the fetched records into the database
		h.deleteAllSavedProfiles();
		for(Record record : records)
			record.storeIntoDatabase(h);
	}
	
	/// Export profiles following a filter specification from a DatabaseHandler
	/// to an OutputStream.
	/// the provided output stream WILL NOT BE CLOSED by the routine
	/// \param h Database handler object for your database.
	/// \param g Pointer to your global definitions object
	/// \param profileFilter List of profile IDs to export. null to export all profiles
	/// \param output Output stream to write to
	/// \return Throw if something's gone wrong
	public static final void exportToXML(DatabaseHandler h, Global g, int[] profileFilter, OutputStream output) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlSerializer serializer = factory.newSerializer();
		serializer.setOutput(output, XML_ENCODING);
		exportToXML(h, g, profileFilter, serializer);
	}
	
	/// Export profiles following a filter specification from a DatabaseHandler
	/// to a Writer.
	/// the provided writer WILL NOT BE CLOSED by the routine, as it does not
	/// control it, or knows better on how to handle it.
	/// \param h Database handler object for your database.
	/// \param g Pointer to your global definitions object
	/// \param profileFilter List of profile IDs to export. null to export all profiles
	/// \param output Writer to write to
	/// \return Throw if something's gone wrong
	public static final void exportToXML(DatabaseHandler h, Global g, int[] profileFilter, Writer output) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlSerializer serializer = factory.newSerializer();
		serializer.setOutput(output);
		exportToXML(h, g, profileFilter, serializer);
	}
	
	/// Export profiles following a filter specification from a DatabaseHandler
	/// to an XmlSerializer.
	/// the provided serializer WILL NOT BE CLOSED by the routine, as it does not
	/// control it, or knows better on how to handle it.
	/// \param h Database handler object for your database.
	/// \param g Pointer to your global definitions object
	/// \param profileFilter List of profile IDs to export. null to export all profiles
	/// \param s serializer to write to
	/// \return Throw if something's gone wrong
	public static final void exportToXML(DatabaseHandler h, Global g, int[] profileFilter, XmlSerializer s) throws Exception
	{
		// check input arguments
		if((h == null) || (g == null) || (s == null))
			throw new NullPointerException("Wrong arguments.");
		
		// document begin
		s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		s.startDocument(XML_ENCODING, true);
		// main tag
		s.startTag(null, XML_ROOT);
		// Export always writes VER_CURRENT, so re-importing this output takes no upgrade path.
		s.attribute(null, XML_ROOT_VERSION, Integer.toString(VER_CURRENT));
		
		// iterate over all profiles
		for(DBProfile profile : h.getAllProfiles())
		{
			// check whether to export this profile
			if((profileFilter != null) && !contains(profileFilter, profile.getId()))
				continue;
			
			// profile begin
			s.startTag(null, XML_PROFILE);
			// profile attributes
			s.attribute(null, XML_PROFILE_ORDER, Integer.toString(profile.getPosition()));
			// Dates are written as milliseconds since the epoch, the form getDateAttrib reads
			// back. A null timestamp throws here.
			s.attribute(null, XML_PROFILE_DATE, Long.toString(profile.getTimestamp().getTime()));
			
			// profile data
			WriteTag(s, XML_PROFILE_NAME, profile.getName());
			WriteTag(s, XML_PROFILE_SIM, profile.getSim_number());
			WriteTag(s, XML_PROFILE_CODE, profile.getAccess_code());
			WriteTag(s, XML_PROFILE_DEVICE, profile.getDevice());
			WriteTag(s, XML_PROFILE_PREFIX, profile.getPrefix());
			
			// get the device associated
			final Device device = g.devices().get(profile.getDevice());
			
			// tags begin
			List<DBTag> tags = h.getAllTags(profile.getId());
			s.startTag(null, XML_TAG_LIST);
			// scan all tags
			for(DBTag tag : tags)
			{
				// get the tag info
				final Tag tagInfo = (device == null)?null:device.tags().get(tag.getCategory());
				// idx is -1 when the device, the category or the value is unknown. The order
				// attribute is idx + 1, so an unknown value writes 0 and the first listed value
				// writes 1.
				final int idx = (tagInfo == null)?-1:tagInfo.indexOf(tag.getValue());
				
				// tag begin
				s.startTag(null, XML_TAG);
				// attributes
				s.attribute(null, XML_TAG_ORDER, Integer.toString(idx + 1));
				// subtags
				WriteTag(s, XML_TAG_NAME, tag.getName());
				// The image is only written for information; the importer reads and drops it.
				WriteTag(s, XML_TAG_IMAGE, (tagInfo == null)?"":tagInfo.image().toString(idx));
				WriteTag(s, XML_TAG_CATEGORY, tag.getCategory());
				WriteTag(s, XML_TAG_VALUE, tag.getValue());
				// tag end
				s.endTag(null, XML_TAG);
				
			}
			// tags end
			s.endTag(null, XML_TAG_LIST);
			
			// favorites begin
			List<DBFavorite> favorites = h.getAllFavorites(profile.getId());
			s.startTag(null, XML_FAVORITE_LIST);
			// scan all favorites
			for(DBFavorite favorite : favorites)
			{
				// favorite begin
				s.startTag(null, XML_FAVORITE);
				// attributes
				s.attribute(null, XML_FAVORITE_CUSTOM, favorite.getIsCustom()?"true":"false");
				s.attribute(null, XML_FAVORITE_ORDER, Integer.toString(favorite.getPosition()));
				s.attribute(null, XML_FAVORITE_DATE, Long.toString(favorite.getTimestamp().getTime()));
				// subtags
				WriteTag(s, XML_FAVORITE_NAME, favorite.getName());
				// Written through the compatible image name, the same form the importer passes to
				// setCompatibleImage_name.
				WriteTag(s, XML_FAVORITE_IMAGE, favorite.getCompatibleImage_name());
				WriteTag(s, XML_FAVORITE_COMMAND, favorite.getCommand_string());
				// favorite end
				s.endTag(null, XML_FAVORITE);
				
			}
			// favorites end
			s.endTag(null, XML_FAVORITE_LIST);
			
			// profile end
			s.endTag(null, XML_PROFILE);
			
		}
		
		// main tag end
		s.endTag(null, XML_ROOT);
		// end of document
		s.endDocument();
		
	}
	
	/// This function converts the contents of an attribute into a boolean value
	/// \param p XmlPullParser instance currently active
	/// \param idx Index of the attribute to fetch
	/// \return Parsed content, or false on error
	private static final boolean getBoolAttrib(final XmlPullParser p, final int idx)
	{
		try {
			// Anything other than "true", in any case, gives false, including "1" or "yes".
			return("true".equalsIgnoreCase(p.getAttributeValue(idx)));
		}catch(Throwable t){
			return(false);
		}
	}
	
	/// This function converts the contents of an attribute into an integer value
	/// \param p XmlPullParser instance currently active
	/// \param idx Index of the attribute to fetch
	/// \return Parsed content, or zero on error
	private static final int getIntAttrib(final XmlPullParser p, final int idx)
	{
		try {
			// A missing or non-numeric value gives 0.
			return(Integer.parseInt(p.getAttributeValue(idx)));
		}catch(Throwable t){
			return(0);
		}
	}
	
	/// This function converts the contents of an attribute into a Date value
	/// time will be converted from Unix representation
	/// \param p XmlPullParser instance currently active
	/// \param idx Index of the attribute to fetch
	/// \return Parsed content, or null on error
	private static final Date getDateAttrib(final XmlPullParser p, final int idx)
	{
		try {
			// Returns null on error; for a profile this leaves the timestamp unset.
			return(new Date(Long.parseLong(p.getAttributeValue(idx))));
		}catch(Throwable t){
			return(null);
		}
	}
	
	/// This function writes a tag with the given name and the given text in a serializer
	/// \param output XmlSerializer instance currently active
	/// \param tagname Name of the tag to be added
	/// \param content Text content of the tag. null writes an empty tag.
	private static final void WriteTag(final XmlSerializer output, final String tagname,
			final String content) throws Exception
	{
		// A null content gives an empty element, which nextText reads back as an empty string, not
		// null.
		output.startTag(null, tagname);
		if(content != null)
			output.text(content);
		output.endTag(null, tagname);
	}
	
	/// Return whether an integer is contained inside an array
	/// array instance to search
	/// value value to search for
	/// return true if it is contained
	private static final boolean contains(int[] array, int value)
	{
		// Linear scan; the array must not be null, and an empty array matches nothing.
		for(int i : array)
			if(i == value)
				return(true);
		
		return(false);
	}
	
}
