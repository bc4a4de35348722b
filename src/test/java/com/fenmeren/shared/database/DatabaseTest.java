/*
 * Tests the database handler, its schema upgrades and the XML export/import. Each test first calls
 * Ui.freshApp so it gets a new DatabaseHandler. Results are compared through dump, which flattens
 * every profile into one line of text. For profiles the fields are name, sim, code, device, prefix
 * and position; for tags they are name, category and value; for favourites they are name, image,
 * command, isCustom and position.
 */
package com.fenmeren.shared.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;
import com.fenmeren.shared.definitions.Global;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The database, its upgrades and the configuration file format. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The current time as text, written into the timestamp columns of the hand-built old
     * databases.
     */
    private static final String NOW = new Date().toString();

    /** Fresh schema with foreign keys on; profiles, tags and favourites survive an export/import round trip. */
    @Test
    public void schemaKeysAndExportImportRoundTrip() throws Exception {
        Ui.freshApp();
        DatabaseHandler h = ProfileListActivity.DATABASE_HANDLER;
        assertEquals("GSM Remote_DB.db", h.getDatabaseName());
        // No profile 99 exists, so with foreign keys on this row is refused and the favourite list
        // stays empty.
        new DBFavorite("Orphan", "lock", "{code}X", 0, new Date(), false, 99).SaveFavorite();
        assertTrue(h.getAllFavorites().isEmpty());

        // SaveProfile returns the new row id, which becomes the owner id of the tag and favourites
        // below.
        int id = (int) new DBProfile("Home", "+393330000001", "1234", "gsm_relay", 0, new Date(), "+39").SaveProfile();
        new DBTag("Door", "C_LOADS", "2", id).SaveTag();
        new DBFavorite("Mute", "speaker", "{code}MUTE", 0, new Date(), false, id).SaveFavorite();
        new DBFavorite("Mine", "user_command", "{code}XYZ", 1, new Date(), true, id).SaveFavorite();
        String before = dump(h);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DatabaseDumper.exportToXML(h, Global.loadXML(Ui.context(), R.xml.definitions), null, out);
        // No saved row has the image name sound_off, so the export must rewrite at least one image
        // name using the definitions.
        assertTrue(out.toString("UTF-8").contains("<image>sound_off</image>"));
        // The profiles are deleted before the import, so any rows found afterwards come from the
        // exported bytes.
        h.deleteAllSavedProfiles();
        assertEquals(0, h.countProfiles());
        DatabaseDumper.importFromXML(h, new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Home,+393330000001,1234,gsm_relay,+39,0;Door,C_LOADS,2;Mute,speaker,{code}MUTE,false,0;Mine,user_command,{code}XYZ,true,1;", before);
        assertEquals(before, dump(h));
    }

    /** Databases of versions 1, 2 and 3 are upgraded to 4, each by the steps its version needs. */
    @Test
    public void olderDatabasesAreUpgraded() throws Exception {
        Ui.freshApp();
        // Version 1 has no prefix column, so prefix is null. Its category texts become uids (Wire
        // inputs to C_WIRE), the unnamed tag is dropped and commands gain "{code}". Version 2
        // keeps the prefix and the category texts but still drops the unnamed tag and adds
        // "{code}". Version 3 keeps everything and only isCustom changes. In all three versions,
        // user_command and 28-star.png favourites become custom.
        assertEquals("Home,+39333,1234,gsm_alarm,null,0;Door,C_WIRE,1;Gate,C_RADIO,R2;"
                + "Arm,lock,{code}ARM,false,0;Mine,user_command,{code}XYZ,true,1;Star,28-star.png,{code}ABC,true,2;", upgrade(1));
        assertEquals("Home,+39333,1234,gsm_alarm,+39,0;Door,Wire inputs,1;Gate,Ingressi radio,R2;"
                + "Arm,lock,{code}ARM,false,0;Mine,user_command,{code}XYZ,true,1;Star,28-star.png,{code}ABC,true,2;", upgrade(2));
        assertEquals("Home,+39333,1234,gsm_alarm,+39,0;Door,Wire inputs,1;Gate,Ingressi radio,R2;,Loads,3;"
                + "Arm,lock,ARM,false,0;Mine,user_command,XYZ,true,1;Star,28-star.png,ABC,true,2;", upgrade(3));
    }

    /** Configuration files of format 1 get "{code}" prefixes; formats up to 2 get isCustom from the image; old image names mapped; a broken file keeps the profiles. */
    @Test
    public void olderConfigurationFilesAreImported() throws Exception {
        Ui.freshApp();
        DatabaseHandler h = ProfileListActivity.DATABASE_HANDLER;
        // The expected dumps have no "Gone", so an import replaces the existing profiles.
        new DBProfile("Gone", "+39", "1", "gsm_alarm", 0, new Date(), null).SaveProfile();
        // The favourites cover three cases: a plain command, a command that already has "{code}",
        // and an explicit isCustom attribute.
        String favs = "<favorites><favorite order='0' created='1700000000000'><name>Stop</name><image>no</image>"
                + "<command>STOP</command></favorite><favorite order='1' created='1700000000000'><name>Mine</name>"
                + "<image>user_command</image><command>{code}X</command></favorite>"
                + "<favorite isCustom='true' order='2' created='1700000000000'><name>Own</name><image>lock</image>"
                + "<command>Y</command></favorite></favorites>";
        String file = "<configuration version='%d'><profile order='0' created='1700000000000'><name>Home</name>"
                + "<sim>+39333</sim><code>1234</code><device>gsm_alarm</device><tags><tag order='1'><name>Door</name>"
                + "<image>x</image><category>C_WIRE</category><value>1</value></tag></tags>" + favs + "</profile></configuration>";

        DatabaseDumper.importFromXML(h, new StringReader(String.format(file, 1)));
        // In format 1, STOP and Y gain "{code}" and {code}X is kept. The old image "no" becomes
        // "forbidden", and Mine is custom because of its image.
        assertEquals("Home,+39333,1234,gsm_alarm,null,0;Door,C_WIRE,1;Stop,forbidden,{code}STOP,false,0;"
                + "Mine,user_command,{code}X,true,1;Own,lock,{code}Y,true,2;", dump(h));
        DatabaseDumper.importFromXML(h, new StringReader(String.format(file, 2)));
        // Format 2 leaves commands as written but still derives isCustom from the image.
        assertEquals("Home,+39333,1234,gsm_alarm,null,0;Door,C_WIRE,1;Stop,forbidden,STOP,false,0;"
                + "Mine,user_command,{code}X,true,1;Own,lock,Y,true,2;", dump(h));
        String kept = dump(h);
        try {
            // The unknown element makes the import throw, and the dump must still show the earlier
            // Home profile, not "New".
            DatabaseDumper.importFromXML(h, new StringReader(String.format(file, 2).replace("Home", "New").replace("</configuration>", "<oops/></configuration>")));
            fail();
        } catch (Exception expected) {
            assertEquals(kept, dump(h));
        }
    }

    private static String upgrade(int version) throws Exception {
        Context c = Ui.context();
        String name = DatabaseHandler.getDATABASE_NAME(c);
        c.deleteDatabase(name);
        c.getDatabasePath(name).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath(name), null);
        // Only versions above 1 get the prefix column.
        db.execSQL("CREATE TABLE Profile(id INTEGER PRIMARY KEY, name VARCHAR(255), sim VARCHAR(255), accessCode VARCHAR(255),"
                + " device VARCHAR(255), position INTEGER(16), timestamp DATETIME" + (version > 1 ? ", prefix VARCHAR(10))" : ")"));
        db.execSQL("CREATE TABLE Favorite(id INTEGER PRIMARY KEY, id_profile INTEGER, name VARCHAR(255), image_name VARCHAR(255),"
                + " command_string VARCHAR(255), position INTEGER, timestamp DATETIME)");
        db.execSQL("CREATE TABLE Tag(id INTEGER PRIMARY KEY, id_profile INTEGER, name VARCHAR(255), category VARCHAR(255), value VARCHAR(255))");
        if (version < 3) {
            db.execSQL("CREATE TABLE Parameter(id INTEGER PRIMARY KEY, name VARCHAR(255))");
            db.execSQL("CREATE TABLE Command(id INTEGER PRIMARY KEY, name VARCHAR(255))");
        }
        db.execSQL("INSERT INTO Profile(id, name, sim, accessCode, device, position, timestamp" + (version > 1 ? ", prefix" : "")
                + ") VALUES (7, 'Home', '+39333', '1234', 'gsm_alarm', 0, '" + NOW + (version > 1 ? "', '+39')" : "')"));
        db.execSQL("INSERT INTO Tag(id_profile, name, category, value) VALUES (7, 'Door', 'Wire inputs', '1'),"
                + " (7, 'Gate', 'Ingressi radio', 'R2'), (7, NULL, 'Loads', '3')");
        db.execSQL("INSERT INTO Favorite(id_profile, name, image_name, command_string, position, timestamp) VALUES"
                + " (7, 'Arm', 'lock', 'ARM', 0, '" + NOW + "'), (7, 'Mine', 'user_command', 'XYZ', 1, '" + NOW + "'),"
                + " (7, 'Star', '28-star.png', 'ABC', 2, '" + NOW + "')");
        // With an older version stamped, opening through the SQLiteOpenHelper-based handler runs
        // its upgrade.
        db.setVersion(version);
        db.close();

        DatabaseHandler h = new DatabaseHandler(c);
        // dump opens the database, which triggers the upgrade before the version check.
        String result = dump(h);
        SQLiteDatabase upgraded = h.getReadableDatabase();
        assertEquals(4, upgraded.getVersion());
        List<String> tables = new ArrayList<>();
        try (android.database.Cursor t = upgraded.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (t.moveToNext()) tables.add(t.getString(0));
        }
        assertFalse(tables.toString(), tables.contains("Parameter") || tables.contains("Command") || tables.contains("temp"));
        h.close();
        return result;
    }

    /** Profiles with their tags and favourites as one line of text. */
    private static String dump(DatabaseHandler h) {
        StringBuilder s = new StringBuilder();
        for (DBProfile p : h.getAllProfiles()) {
            s.append(p.getName()).append(',').append(p.getSim_number()).append(',').append(p.getAccess_code()).append(',')
                    .append(p.getDevice()).append(',').append(p.getPrefix()).append(',').append(p.getPosition()).append(';');
            // Lists all tags, not only this profile's; each test holds one profile, so the output
            // still matches.
            for (DBTag t : h.getAllTags())
                s.append(t.getName() == null ? "" : t.getName()).append(',').append(t.getCategory()).append(',').append(t.getValue()).append(';');
            for (DBFavorite f : h.getAllFavorites(p.getId()))
                s.append(f.getName()).append(',').append(f.getImage_name()).append(',').append(f.getCommand_string())
                        .append(',').append(f.getIsCustom()).append(',').append(f.getPosition()).append(';');
        }
        return s.toString();
    }
}
