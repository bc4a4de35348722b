/*
 * Robolectric tests for the command screens of a selected profile. Each test first calls
 * FavoritesTest.select to load the bundled definitions and pick a device, then opens
 * CommandActivity for a command found by its displayed text. Helpers address parameter rows by
 * their index under parameters_row, fill text fields or pick list entries, and send through the
 * confirm dialog. That dialog step also checks that the shadow SMS manager received exactly the
 * text the dialog showed. A refusal is detected as no send dialog plus the expected message, and
 * the static GLOBAL and selected_profile fields are shared state that select and some tests
 * replace.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;
import com.fenmeren.shared.database.DBFavorite;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.database.DBTag;
import com.fenmeren.shared.definitions.Command;
import com.fenmeren.shared.definitions.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** A category's commands, and a command's parameters and actions. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /**
     * Kept so pickContact can pause, stop and restart the same activity instance that open
     * created.
     */
    private ActivityController<CommandActivity> controller;
    private CommandActivity screen;

    /**
     * Linear search of the selected profile's device commands by displayed text. It needs select
     * to have set selected_profile and GLOBAL first, and it fails the test with an AssertionError
     * when no command matches, so a wrong name fails here rather than as a null later.
     */
    private static Command command(String text) {
        String device = ProfileListActivity.selected_profile.getDevice();
        for (Command c : ProfileListActivity.GLOBAL.devices().get(device).commands())
            if (c.text().toString().equals(text)) return c;
        throw new AssertionError("no command " + text);
    }

    /**
     * setup runs create, start and resume, and idling lets posted work finish before the title is
     * read. The title assertion confirms that the uid extra resolved to the intended command. Each
     * call replaces controller and screen, so the helpers always act on the most recently opened
     * command.
     */
    private CommandActivity open(String text) {
        Intent intent = new Intent(Ui.context(), CommandActivity.class);
        intent.putExtra(CommandActivity.ARG_COMMAND_ID, command(text).uid());
        controller = Robolectric.buildActivity(CommandActivity.class, intent).setup();
        Ui.idle();
        screen = controller.get();
        assertEquals(text, Ui.text(screen, R.id.title));
        return screen;
    }

    /**
     * Parameter rows are children in display order, so index 0 is the command's first parameter.
     */
    private View row(int index) {
        return ((ViewGroup) screen.findViewById(R.id.parameters_row)).getChildAt(index);
    }

    private void type(int index, String text) {
        ((EditText) row(index).findViewById(R.id.edit_text_textfield)).setText(text);
    }

    private String field(int index) {
        return ((EditText) row(index).findViewById(R.id.edit_text_textfield)).getText().toString();
    }

    /** Taps a picker row and chooses an entry; returns the text the row then shows. */
    private String pick(int index, int which) {
        // The tap opens an AlertDialog list, and the item click below passes a null view and the
        // same value as position and id.
        row(index).performClick();
        Ui.idle();
        ListView list = ((AlertDialog) Ui.dialog()).getListView();
        list.performItemClick(null, which, which);
        Ui.idle();
        // After idling, the description holds the label the row now shows for the chosen entry,
        // which can be a tag name instead of a default name.
        return ((TextView) row(index).findViewById(R.id.text_row_description)).getText().toString();
    }

    /** Taps Send SMS and Send in its dialog; returns the SMS text, or null when no send dialog opened. */
    private String send() {
        // Clearing the record of shown dialogs makes confirm see only dialogs opened by this tap,
        // not those left from earlier sends.
        ShadowDialog.reset();
        Ui.click(screen, R.id.send_sms_row);
        return confirm();
    }

    private static String confirm() {
        // A refused send opens no dialog with the confirm button, so the loop finds nothing and
        // null is returned; dialogs that have already been dismissed are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View button = dialog.findViewById(R.id.send_sms_confirm_button);
            if (button == null || !dialog.isShowing()) continue;
            String shown = ((TextView) dialog.findViewById(R.id.command_content)).getText().toString();
            button.performClick();
            Ui.idle();
            // Ties what the dialog displayed to what the SMS manager sent, so callers only need to
            // compare the returned string.
            assertEquals(shown, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
            return shown;
        }
        return null;
    }

    /**
     * A refusal must both open no send dialog and show exactly the given message.
     */
    private void assertRefused(int message) {
        assertNull(send());
        assertEquals(Ui.string(message), Ui.message());
    }

    /** Rows grouped by groupNumber; a tapped row opens that command. */
    @Test
    public void commandsListGroupsRowsAndOpensTheTappedOne() throws Exception {
        FavoritesTest.select("gsm_alarm");
        CommandsListActivity list = Ui.start(CommandsListActivity.class,
                new Intent(Ui.context(), CommandsListActivity.class).putExtra(CommandsListActivity.ARG_CATEGORY_ID, "cat_alarm"));
        assertEquals("Alarm", Ui.text(list, R.id.title));
        ListView rows = list.findViewById(R.id.commands_list_view);
        StringBuilder seen = new StringBuilder();
        // Each label gets " [gap]" when its section separator is visible and " [line]" when its
        // row separator is. The expected string therefore encodes the grouping: gaps open the
        // first and fourth rows, where a group starts, and the last row of each group has neither
        // mark.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            seen.append(((TextView) row.findViewById(R.id.command_label)).getText())
                .append(row.findViewById(R.id.section_separator_empty).getVisibility() == View.VISIBLE ? " [gap]" : "")
                .append(row.findViewById(R.id.row_separator_view).getVisibility() == View.VISIBLE ? " [line]" : "").append('|');
        }
        assertEquals("Arm [gap] [line]|Disarm [line]|Arm in a mode|Exclude a wired input [gap] [line]|Exclude a wireless input|",
                seen.toString());
        // Ui.next returns the activity started by the tap, and its title must match the tapped
        // row's label.
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.performItemClick(rows.getChildAt(i), i, i);
            Activity opened = Ui.next(list);
            assertEquals(((TextView) rows.getChildAt(i).findViewById(R.id.command_label)).getText().toString(),
                    Ui.text(opened, R.id.title));
        }
    }

    /** Send SMS shows the command's warning and the send dialog, then sends it to the unit; no command string, no SMS. */
    @Test
    public void sendsACommandAfterItsWarning() throws Exception {
        FavoritesTest.select("gsm_alarm");
        open("Disarm");
        // Disarm has no parameters, so the parameters heading is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.parameters_title).getVisibility());
        // The first tap shows the command's warning text as a message before the send dialog is
        // confirmed.
        Ui.click(screen, R.id.send_sms_row);
        assertEquals(command("Disarm").warn().toString(), Ui.message());
        assertEquals("1234DISARM", confirm());
        // The SMS goes to +393330000001, the same recipient the favourites test reads from the
        // send dialog.
        assertEquals("+393330000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        // a command that a definitions file gives without a command string sends nothing
        ProfileListActivity.GLOBAL = Global.loadXML(new StringReader("<global><device uid='gsm_alarm'><command><text>Bare</text></command></device></global>"));
        // The selected profile is still a gsm_alarm one, so after GLOBAL is replaced
        // command("Bare") finds the new command in the one-device document.
        open("Bare");
        assertNull(send());
    }

    /** Copy to the clipboard, save as favourite (FavoriteActivity creates it), add to the calendar. */
    @Test
    public void copiesSavesAsFavouriteAndAddsToCalendar() throws Exception {
        FavoritesTest.select("gsm_alarm");
        open("Name the unit");
        // The surrounding spaces are trimmed, so the command becomes 1234NAME=Garage.
        type(0, "  Garage ");
        Ui.click(screen, R.id.clipboard_row);
        ClipboardManager clipboard = (ClipboardManager) Ui.context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1234NAME=Garage", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Ui.string(R.string.clipboard_message, "1234NAME=Garage"), Ui.message());

        Ui.click(screen, R.id.favorite_row);
        // FavoriteActivity starts with the command's title as the favourite's name.
        FavoriteActivity favorite = (FavoriteActivity) Ui.next(screen);
        assertEquals("Name the unit", Ui.text(favorite, R.id.favorite_textfield));
        // A name of only whitespace is refused as void, and the screen stays open.
        Ui.type(favorite, R.id.favorite_textfield, " ");
        Ui.click(favorite, R.id.right_text_titlebar_button);
        assertEquals(Ui.string(R.string.error_void_favorite_name), Ui.message());
        Ui.type(favorite, R.id.favorite_textfield, "Garage name");
        // The second save runs with the text field focused, as after real typing.
        shadowOf(favorite).setCurrentFocus(favorite.findViewById(R.id.favorite_textfield));
        Ui.click(favorite, R.id.right_text_titlebar_button);
        assertTrue(favorite.isFinishing());
        DBFavorite saved = ProfileListActivity.selected_profile.getFavorites().get(0);
        // The stored command keeps the {code} placeholder instead of 1234, with the info image,
        // and is not marked custom.
        assertEquals("Garage name|{code}NAME=Garage|info|false", saved.getName() + "|" + saved.getCommand_string()
                + "|" + saved.getImage_name() + "|" + saved.getIsCustom());

        Ui.click(screen, R.id.calendar_row);
        Intent calendar = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Name the unit", calendar.getStringExtra("title"));
        // The calendar intent edits a new event lasting one hour: 3600000 ms between beginTime and
        // endTime.
        assertEquals(3600000L, calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0));
    }

    /** Text parameters are trimmed to their length limits, upper-cased in uppercase mode, refused out of range. */
    @Test
    public void textParametersCheckTheirLengthAndMode() throws Exception {
        FavoritesTest.select("gsm_alarm");
        open("Change the access code");
        // An untouched text parameter is refused with the empty-fields message.
        assertRefused(R.string.error_empty_parameters_fields);
        type(0, "123456789");
        // The field caps input at six characters, so 123456789 becomes 123456.
        assertEquals("123456", field(0));
        assertEquals("1234CODE=123456", send());
        // Three characters is under the allowed length and is refused with the same empty-fields
        // message.
        type(0, "123");
        assertRefused(R.string.error_empty_parameters_fields);

        open("Alarm message");
        // In uppercase mode the typed text is sent as FIRE IN THE HALL after the MSG prefix.
        type(0, "fire in the hall");
        assertEquals("1234MSG FIRE IN THE HALL", send());
    }

    /** Picks a contact as the user would: the screen stops while the contacts app is in front. */
    private void pickContact(int index) {
        // The contact icon must start an ACTION_PICK intent. Stopping before the result and
        // restarting after it follows the lifecycle while the contacts app is in front, so the
        // later field checks show that the screen keeps its rows across it. The result URI points
        // at phone row 7, which the Ui.Contacts provider registered by the caller answers. The
        // final check shows that handling the result starts nothing else.
        row(index).findViewById(R.id.edit_text_right_image).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        controller.pause().stop();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        controller.restart().start().resume();
        Ui.idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Prefixed numbers must be valid international ones; a picked contact fills the number (and name). */
    @Test
    public void phoneParametersCheckThePrefixAndPickContacts() throws Exception {
        DBProfile profile = FavoritesTest.select("gsm_relay");
        // With prefix +39, phone fields start filled with it and a number must carry it.
        profile.setPrefix("+39");
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Ui.Contacts());
        open("Allow a number");
        assertEquals("+39", field(0));
        // The bare prefix alone is refused with the prefix message.
        assertRefused(R.string.error_prefix_parameters_fields);
        type(0, "3331234567");
        // A national number without the prefix is refused the same way.
        assertRefused(R.string.error_prefix_parameters_fields);
        type(0, "+393331234567");
        assertEquals("1234ADD+393331234567", send());
        pickContact(0);
        // With a prefix set, the picked contact's number is given in international form.
        assertEquals("+393337654321", field(0));
        assertEquals("1234ADD+393337654321", send());

        FavoritesTest.select("gsm_alarm");
        open("Add a user");
        pickContact(0);
        // Without a prefix set, the same contact fills the number as 333 7654321 and its name into
        // the second row, and both are joined with a comma.
        assertEquals("333 7654321", field(0));
        assertEquals("Mario Rossi", field(1));
        assertEquals("1234USER 333 7654321,Mario Rossi", send());
    }

    /** Switch values, and pickers with the profile's tag names, applied by each tag's customMode. */
    @Test
    public void switchAndPickersUseTheProfileTagNames() throws Exception {
        DBProfile profile = FavoritesTest.select("gsm_alarm");
        // One tag for each tag type used below, each attached to this profile by its id, with a
        // value that selects the entry it names.
        new DBTag("Kitchen", "C_WIRE", "1", profile.getId()).SaveTag();
        new DBTag("Garden", "C_RADIO", "R2", profile.getId()).SaveTag();
        new DBTag("Lamp", "C_LOADS", "1", profile.getId()).SaveTag();
        new DBTag("Boiler", "C_ACTIVATIONS", "2", profile.getId()).SaveTag();

        open("Switch an output");
        // The output row shows the tag name Lamp, and the switch starts on, so the sent string
        // holds LAMP=ON.
        assertEquals("Lamp", ((TextView) row(0).findViewById(R.id.text_row_description)).getText().toString());
        assertEquals("1234OUTPUTLAMP=ON", send());
        ((CompoundButton) row(1).findViewById(R.id.switch_row_checkbox)).setChecked(false);
        // Unchecking the switch row sends OFF.
        assertEquals("1234OUTPUTLAMP=OFF", send());

        open("Exclude a wired input");
        // Entry 0 of the wired inputs is named Kitchen, and that name is sent unchanged.
        assertEquals("Kitchen", pick(0, 0));
        assertEquals("1234BYP Kitchen", send());
        open("Exclude a wireless input");
        // Entry 1 of the wireless inputs is named Garden, but it is sent lower-cased, so the same
        // kind of name takes a different form per parameter.
        assertEquals("Garden", pick(0, 1));
        assertEquals("1234RBYP garden", send());

        open("Start an activation");
        // No activation has been picked yet, so sending is refused.
        assertRefused(R.string.error_empty_parameters_fields);
        row(0).performClick();
        Ui.idle();
        ListAdapter entries = ((AlertDialog) Ui.dialog()).getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) names.add(entries.getItem(i).toString());
        // Entry 2's default name is replaced by the Boiler tag, whose value is 2, while the other
        // entries keep their default names.
        assertEquals(List.of("Activation 1", "Boiler", "Activation 3", "Activation 4"), names);
        // The view for the tagged entry shows the tag image.
        View entry = entries.getView(1, null, new FrameLayout(screen));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.tag_row_image).getVisibility());
        ((AlertDialog) Ui.dialog()).dismiss();
        // The dialog opened for inspection is dismissed first, so pick works on a newly opened
        // one.
        assertEquals("Boiler", pick(0, 1));
        // The tag's value 2 is sent, not its name.
        assertEquals("1234ACT2", send());
        Ui.click(screen, R.id.favorite_row);
        // For this command the favourite intent carries the image name heating.
        assertEquals("heating", shadowOf(screen).getNextStartedActivity().getStringExtra(FavoriteActivity.ARG_IMAGENAME));

        open("Arm in a mode");
        // Without a pick the row's default entry gives ARMT; choosing entry 2, Perimeter, gives
        // ARMR.
        assertEquals("1234ARMT", send());
        assertEquals("Perimeter", pick(0, 2));
        assertEquals("1234ARMR", send());
    }

    /** Date, time and date-time pickers give the value in the parameter's format. */
    @Test
    public void dateAndTimeParametersUseTheirFormat() throws Exception {
        FavoritesTest.select("gsm_alarm");
        // DatePicker months count from zero, so updateDate(2024, 2, 5) is 5 March 2024, which the
        // date format writes as 050324, and 9:07 is written 0907.
        String[][] cases = { { "Set date and time", "1234DT05032430907" }, { "Set the date", "1234DATE050324" },
                { "Set the time", "1234TIME0907" } };
        for (String[] c : cases) {
            open(c[0]);
            assertRefused(R.string.error_empty_parameters_fields);
            // Round 0 sets the pickers. Round 1 reopens the dialog, checks that it starts from the
            // value chosen before, and sends again to confirm the same string.
            for (int round = 0; round < 2; round++) {
                row(0).performClick();
                Ui.idle();
                Dialog dialog = Ui.dialog();
                DatePicker date = dialog.findViewById(R.id.date_picker);
                TimePicker time = dialog.findViewById(R.id.time_picker);
                if (round == 0) {
                    // A dialog holds a date picker, a time picker or both, so a missing one is
                    // null and skipped.
                    if (date != null) date.updateDate(2024, 2, 5);
                    if (time != null) { time.setHour(9); time.setMinute(7); }
                } else {
                    if (date != null) assertEquals("2024-2-5", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth());
                    if (time != null) assertEquals("9:7", time.getHour() + ":" + time.getMinute());
                }
                Ui.press(DialogInterface.BUTTON_POSITIVE);
                // The command name is the assertion message, so a failure names its case.
                assertEquals(c[0], c[1], send());
            }
        }
    }

    /** The monostable commands send the total time: h*3600+m*60+s (24 h = 86400) and h*60+m (48 h = 2880). */
    @Test
    public void monostableCommandsSendTheTotalTime() throws Exception {
        FavoritesTest.select("gsm_alarm");
        open("Monostable wired output activation");
        assertRefused(R.string.error_empty_parameters_fields);
        // Entry 1 of the first picker is output 2, and hours 1, minutes 2 and seconds 3 give
        // 1*3600+2*60+3 = 3723.
        pick(0, 1);
        pick(1, 1);
        pick(2, 2);
        pick(3, 3);
        assertEquals("1234OUTPUT2T3723", send());
        pick(1, 24);
        // After 24 hours is chosen the total is 86400, not 86523, so the minutes and seconds
        // picked earlier no longer count.
        assertEquals("1234OUTPUT2T86400", send());

        open("Monostable wireless output activation");
        pick(0, 0);
        pick(1, 1);
        pick(2, 5);
        // Output entry 0 is R1, and 1 hour and 5 minutes give 1*60+5 = 65.
        assertEquals("1234RADIOR1T65", send());
        pick(1, 48);
        // 48 hours gives 48*60 = 2880, without the 5 minutes picked before.
        assertEquals("1234RADIOR1T2880", send());
    }
}
