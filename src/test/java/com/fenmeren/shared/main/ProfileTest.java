/*
 * Robolectric tests of profile creation, editing, deletion and ordering through
 * ProfileListActivity, ProfileActivity and TagActivity. Every outcome is checked against the
 * database through ProfileListActivity.DATABASE_HANDLER. The helpers press buttons and list rows
 * and dismiss error dialogs, returning the error text. They also flatten favourites, tags and
 * profiles into strings, so a single assertEquals compares a whole table. Contact picks are
 * answered by the Ui.Contacts provider registered under the contacts authority, using the data row
 * in PICKED. Profiles are seeded before the list starts, so the list loads them when it is
 * created.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;
import com.fenmeren.shared.database.DBFavorite;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.database.DBTag;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Create, edit, delete and reorder profiles; the contact picker's rules. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * URI of one contact data row. The registered test provider answers it with a number that the
     * screens show as "333 7654321".
     */
    private static final Uri PICKED = Uri.parse("content://com.android.contacts/data/7");

    /** Clicks Save and returns the error shown (null when none), closing it. */
    private static String save(Activity screen) {
        Ui.click(screen, R.id.right_text_titlebar_button);
        String error = Ui.message();
        // The error is dismissed with its positive button so the next save starts with no dialog
        // open.
        if (error != null) Ui.press(DialogInterface.BUTTON_POSITIVE);
        return error;
    }

    private static void chooseDevice(ProfileActivity screen, int index) {
        ((ListView) screen.findViewById(R.id.list_devices)).performItemClick(null, index, index);
        Ui.idle();
    }

    /** Taps a row of the tag list and returns the TagActivity it opens. */
    private static TagActivity openTag(ProfileActivity screen, int row) throws Exception {
        ListView tags = (ListView) screen.findViewById(R.id.list_tags);
        // The row view is built through the adapter because the ListView has not laid out any
        // children to pass.
        tags.performItemClick(tags.getAdapter().getView(row, null, tags), row, row);
        return (TagActivity) Ui.next(screen);
    }

    /** Names an entry of the tag in its dialog, returning the name the dialog showed first. */
    private static String nameEntry(TagActivity screen, int entry, String name) {
        ((ListView) screen.findViewById(R.id.tag_entries)).performItemClick(null, entry, entry);
        Ui.idle();
        EditText value = (EditText) Ui.dialog().findViewById(R.id.value);
        // The text is read before it is overwritten, so callers can check both an empty entry and
        // one already named.
        String shown = value.getText().toString();
        value.setText(name);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        return shown;
    }

    private static void chooseOption(Activity list, int which) {
        Ui.click(list, R.id.menu_button);
        ((AlertDialog) Ui.dialog()).getListView().performItemClick(null, which, which);
        Ui.idle();
    }

    private static View row(ProfileListActivity list, int position) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.profile_list_view);
        // Exact specs force a full measure and layout. findViewHolderForAdapterPosition returns
        // null for any row that has not been laid out.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> favourites(int profile) {
        List<String> out = new ArrayList<>();
        for (DBFavorite f : ProfileListActivity.DATABASE_HANDLER.getAllFavorites(profile))
            out.add(f.getName() + "=" + f.getCommand_string());
        return out;
    }

    private static String tags(int profile) {
        StringBuilder out = new StringBuilder();
        for (DBTag t : ProfileListActivity.DATABASE_HANDLER.getAllTags(profile))
            out.append(t.getCategory()).append(':').append(t.getValue()).append('=').append(t.getName()).append(' ');
        return out.toString().trim();
    }

    private static String profiles() {
        StringBuilder out = new StringBuilder();
        for (DBProfile p : ProfileListActivity.DATABASE_HANDLER.getAllProfiles())
            out.append(p.getPosition()).append(p.getName()).append(' ');
        return out.toString().trim();
    }

    /** + opens a new profile; number picked from contacts, relay device with prefix, tag named; saved with the device's favourites. */
    @Test
    public void createsAProfile() throws Exception {
        Ui.loggedIn();
        Robolectric.setupContentProvider(Ui.Contacts.class, "com.android.contacts");
        ProfileListActivity list = Ui.start(ProfileListActivity.class);
        Ui.click(list, R.id.plus_button);
        ProfileActivity screen = (ProfileActivity) Ui.next(list);
        assertEquals(Ui.string(R.string.new_profile_title), Ui.text(screen, R.id.title));

        Ui.type(screen, R.id.new_profile_name_textfield, "Garage");
        Ui.click(screen, R.id.add_number_image);
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked URI comes back as the result data. The screen looks up the number in the
        // provider and shows it with its space.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertEquals("333 7654321", Ui.text(screen, R.id.sim_number_textfield));

        // Device 1 is saved as gsm_relay, and choosing it reveals the prefix field.
        chooseDevice(screen, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.phone_prefix).getVisibility());
        Ui.type(screen, R.id.code_textfield, "123456");
        // With the relay device chosen, typing "123456" leaves "1234", so the field accepts at
        // most four characters.
        assertEquals("1234", Ui.text(screen, R.id.code_textfield));
        Ui.type(screen, R.id.prefix_textfield, "+39");

        TagActivity tag = openTag(screen, 0);
        assertEquals("Loads", Ui.text(tag, R.id.title));
        // Entry 1 had no name, so the dialog showed "". The spaces around " Pump " are trimmed, as
        // the next check shows.
        assertEquals("", nameEntry(tag, 1, " Pump "));
        assertEquals("Pump", ((ListView) tag.findViewById(R.id.tag_entries)).getAdapter().getItem(1));
        Ui.click(tag, R.id.right_text_titlebar_button);
        assertTrue(tag.isFinishing());

        assertNull(save(screen));
        assertTrue(screen.isFinishing());
        DBProfile saved = ProfileListActivity.DATABASE_HANDLER.getAllProfiles().get(0);
        assertEquals("Garage 333 7654321 1234 gsm_relay +39", saved.getName() + " " + saved.getSim_number() + " "
                + saved.getAccess_code() + " " + saved.getDevice() + " " + saved.getPrefix());
        // The relay device's default favourite is stored with the profile. Its {code} placeholder
        // is kept as text.
        assertEquals("[Relay 1 on={code}REL1=ON]", favourites(saved.getId()).toString());
        // The tag's value is the entry index plus one: entry 1 is saved as value 2. In the edit
        // test, entry 0 holds value "1".
        assertEquals("C_LOADS:2=Pump", tags(saved.getId()));
    }

    /** Profile errors: empty fields, a code longer than the device allows, an empty or unknown prefix; nothing saved. */
    @Test
    public void rejectsEmptyFieldsLongCodesAndBadPrefixes() throws Exception {
        Ui.loggedIn();
        Ui.start(ProfileListActivity.class);
        ProfileActivity screen = Ui.start(ProfileActivity.class);
        // The default device hides the prefix field, and the empty form fails the empty-field
        // check.
        assertEquals(View.GONE, screen.findViewById(R.id.phone_prefix).getVisibility());
        assertEquals(Ui.string(R.string.error_empty_fields), save(screen));

        Ui.type(screen, R.id.new_profile_name_textfield, "Gate");
        Ui.type(screen, R.id.sim_number_textfield, "3331234567");
        Ui.type(screen, R.id.code_textfield, "123456");
        // The device is chosen after the six-digit code was typed, so the code stays six long and
        // only save rejects it, giving the device's limit of 4.
        chooseDevice(screen, 1);
        Ui.type(screen, R.id.prefix_textfield, "+39");
        assertEquals(Ui.string(R.string.error_code_length, 4), save(screen));

        Ui.type(screen, R.id.code_textfield, "1234");
        // Once the prefix field is shown, an empty prefix counts as an empty field. "39" without a
        // plus and the unknown "+999" are both refused as wrong prefixes.
        Ui.type(screen, R.id.prefix_textfield, "");
        assertEquals(Ui.string(R.string.error_empty_fields), save(screen));
        Ui.type(screen, R.id.prefix_textfield, "39");
        assertEquals(Ui.string(R.string.error_wrong_prefix), save(screen));
        Ui.type(screen, R.id.prefix_textfield, "+999");
        assertEquals(Ui.string(R.string.error_wrong_prefix), save(screen));
        assertFalse(screen.isFinishing());
        assertEquals(0, ProfileListActivity.DATABASE_HANDLER.countProfiles());
    }

    /** Edit mode from the menu; fields and tag names change, favourites stay while the device is the same. */
    @Test
    public void editModeChangesFieldsAndTagNames() throws Exception {
        Ui.loggedIn();
        // The profile keeps gsm_relay through the edit, so the user favourite seeded below must
        // survive the save.
        DBProfile home = Ui.profile("Home", "gsm_relay", "1111", 0);
        new DBTag("Pump", "C_LOADS", "1", home.getId()).SaveTag();
        new DBFavorite("Mine", DBFavorite.USER_COMMAND_IMAGE, "1111X", 0, new Date(), true, home.getId()).SaveFavorite();
        ProfileListActivity list = Ui.start(ProfileListActivity.class);
        chooseOption(list, 3);
        // In edit mode, a tap on a row opens that profile in the edit screen.
        row(list, 0).performClick();
        Ui.idle();
        ProfileActivity screen = (ProfileActivity) Ui.next(list);
        assertEquals(Ui.string(R.string.edit_profile_title), Ui.text(screen, R.id.title));
        assertEquals("Home", Ui.text(screen, R.id.new_profile_name_textfield));
        assertEquals("1111", Ui.text(screen, R.id.code_textfield));

        Ui.type(screen, R.id.new_profile_name_textfield, "House");
        Ui.type(screen, R.id.code_textfield, "2222");
        TagActivity tag = openTag(screen, 0);
        // The dialog shows the stored "Pump" for entry 0, which shows existing tag names are
        // loaded.
        assertEquals("Pump", nameEntry(tag, 0, "Fan"));
        nameEntry(tag, 1, "Lamp");
        Ui.click(tag, R.id.right_text_titlebar_button);
        assertNull(save(screen));

        DBProfile saved = ProfileListActivity.DATABASE_HANDLER.getAllProfiles().get(0);
        assertEquals("House 2222 gsm_relay", saved.getName() + " " + saved.getAccess_code() + " " + saved.getDevice());
        // Both entries are stored: the renamed one with value 1 and the newly named one with value
        // 2.
        assertEquals("C_LOADS:1=Fan C_LOADS:2=Lamp", tags(home.getId()));
        assertEquals("[Mine=1111X]", favourites(home.getId()).toString());
    }

    /** The context menu edits the row's profile (a new device replaces the favourites) and deletes it after confirmation. */
    @Test
    public void contextMenuEditsAndDeletes() throws Exception {
        Ui.loggedIn();
        Ui.profile("Home", "gsm_relay", "1111", 0);
        DBProfile shop = Ui.profile("Shop", "gsm_relay", "2222", 1);
        Ui.profile("Barn", "gsm_relay", "3333", 2);
        new DBFavorite("Relay 1 on", "light", "{code}REL1=ON", 0, new Date(), false, shop.getId()).SaveFavorite();
        ProfileListActivity list = Ui.start(ProfileListActivity.class);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // Building the row's context menu fills the builder. Its header is the row's profile name,
        // here the profile at position 1.
        row(list, 1).createContextMenu(menu);
        assertEquals("Shop", menu.getHeaderTitle().toString());

        // In this menu, item 0 edits the profile and item 1 deletes it.
        list.onContextItemSelected(menu.getItem(0));
        ProfileActivity screen = (ProfileActivity) Ui.next(list);
        assertEquals("Shop", Ui.text(screen, R.id.new_profile_name_textfield));
        // Device 0 differs from gsm_relay, so saving swaps the shop's favourite for device 0's
        // three defaults.
        chooseDevice(screen, 0);
        assertNull(save(screen));
        assertEquals("[Arm={code}ARM, Disarm={code}DISARM, Status={code}STATUS]", favourites(shop.getId()).toString());

        MenuItem delete = menu.getItem(1);
        list.onContextItemSelected(delete);
        assertEquals(Ui.string(R.string.profile_delete_message), Ui.message());
        // Cancel keeps all three profiles. Confirming deletes Shop and closes the gap, moving Barn
        // from position 2 to 1.
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0Home 1Shop 2Barn", profiles());
        list.onContextItemSelected(delete);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0Home 1Barn", profiles());
        // The deleted profile's favourites are removed with it.
        assertEquals(0, favourites(shop.getId()).size());
    }

    /** A reorder moves rows in memory; positions reach the database when Done is pressed. */
    @Test
    public void reorderSavesPositionsOnDone() throws Exception {
        Ui.loggedIn();
        Ui.profile("Home", "gsm_alarm", "1", 0);
        Ui.profile("Shop", "gsm_alarm", "2", 1);
        Ui.profile("Barn", "gsm_alarm", "3", 2);
        ProfileListActivity list = Ui.start(ProfileListActivity.class);
        chooseOption(list, 5);
        assertEquals(View.VISIBLE, list.findViewById(R.id.right_text_button).getVisibility());
        ((DraggableItemAdapter<?>) (Object) list.adapter).onMoveItem(0, 2);
        // The move alone leaves the stored positions unchanged.
        assertEquals("0Home 1Shop 2Barn", profiles());
        Ui.click(list, R.id.right_text_button);
        // Moving row 0 to 2 gives the order Shop, Barn, Home, which Done writes as positions 0 to
        // 2.
        assertEquals("0Shop 1Barn 2Home", profiles());
    }

    /** Contact picker rules: only its own request codes are claimed; a prefixed request gives the number in international form. */
    @Test
    public void contactPickerCodesAndPrefix() throws Exception {
        // The picker claims none of these codes. The code itself is the assertion message, so a
        // failure names it.
        for (int code : new int[] {256, 512, 768, 4097, 4680, 8569})
            assertFalse(String.valueOf(code), XPickContact.isContactOrPrefixed(code));
        Robolectric.setupContentProvider(Ui.Contacts.class, "com.android.contacts");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent data = new Intent().setData(PICKED);
        // true asks for the prefixed form. The last argument comes back as the result's tag, as
        // checked further down with 5.
        XPickContact.startRequest(activity, true, 5);
        // The request code chosen by the picker is read from the started request, not assumed.
        int prefixed = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        XPickContact.startRequest(activity, false, 6);
        int plain = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        assertTrue(XPickContact.isContactOrPrefixed(prefixed) && XPickContact.isContactOrPrefixed(plain));

        // For a prefixed request, "333 7654321" becomes "+393337654321": the space is dropped and
        // "+39" is put in front.
        XPickContact.Result result = XPickContact.endRequest(activity, prefixed, Activity.RESULT_OK, data, "+39");
        assertEquals("+393337654321 Mario Rossi 5", result.number + " " + result.people + " " + result.tag);
        assertEquals("333 7654321", XPickContact.endRequest(activity, plain, Activity.RESULT_OK, data, "+39").number);
        // A cancelled result gives null, and so does a code the picker did not issue, even with
        // RESULT_OK.
        assertNull(XPickContact.endRequest(activity, prefixed, Activity.RESULT_CANCELED, data, "+39"));
        assertNull(XPickContact.endRequest(activity, 4680, Activity.RESULT_OK, data, "+39"));
    }
}
