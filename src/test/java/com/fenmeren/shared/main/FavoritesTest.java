/*
 * Robolectric tests for a profile's home screen, which shows the device's command categories and a
 * grid of stored favourites. They also cover the screens that add, rename, edit, delete and
 * reorder favourites. The static select helper, also used by CommandTest, loads the bundled
 * definitions and stores a new profile in ProfileListActivity's static fields; open then saves two
 * favourites and starts the screen. Tests check results both in the views and through stored,
 * which reads the favourites back from the database in position order, and resume makes the grid
 * reload after another screen saves.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;
import com.fenmeren.shared.database.DBFavorite;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.definitions.Global;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A profile's categories and favourites, and the favourites' actions. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Held so resume can pause and resume the same screen.
     */
    private ActivityController<CategoriesAndFavoritesActivity> controller;

    /** A fresh app with the definitions loaded and a new profile selected, as after a tap in the list. */
    static DBProfile select(String device) throws Exception {
        // Both statics are set here so that command screens can read the device and its commands.
        // The 1234 given to the profile is the access code that replaces {code} in every sent
        // command.
        Ui.loggedIn();
        ProfileListActivity.GLOBAL = Global.loadXML(Ui.context(), R.xml.definitions);
        DBProfile profile = Ui.profile("Home", device, "1234", 0);
        ProfileListActivity.selected_profile = profile;
        return profile;
    }

    private CategoriesAndFavoritesActivity open() throws Exception {
        DBProfile profile = select("gsm_alarm");
        // Favourites keep the {code} placeholder, and positions 0 and 1 give the grid order Arm,
        // Status.
        new DBFavorite("Arm", "lock", "{code}ARM", 0, new Date(), false, profile.getId()).SaveFavorite();
        new DBFavorite("Status", "info", "{code}STATUS", 1, new Date(), false, profile.getId()).SaveFavorite();
        controller = Robolectric.buildActivity(CategoriesAndFavoritesActivity.class).setup();
        Ui.idle();
        return controller.get();
    }

    /** Back on the grid after another screen. */
    private void resume() {
        // Pausing and resuming makes the screen reload the favourites saved by another activity,
        // as the Gate check in addsACustomFavourite shows.
        controller.pause().resume();
        Ui.idle();
    }

    /**
     * Reads one label from each grid child, in display order.
     */
    private static List<String> texts(Activity activity, int grid, int label) {
        ViewGroup cells = activity.findViewById(grid);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++)
            out.add(((TextView) cells.getChildAt(i).findViewById(label)).getText().toString());
        return out;
    }

    /** Names and custom flags of the selected profile's stored favourites, in position order. */
    private static String stored() {
        StringBuilder out = new StringBuilder();
        // Each entry is written as position:name=command, with * for a custom favourite, and
        // entries are separated by spaces.
        for (DBFavorite f : ProfileListActivity.selected_profile.getFavorites())
            out.append(f.getPosition()).append(':').append(f.getName()).append('=').append(f.getCommand_string())
               .append(f.getIsCustom() ? "*" : "").append(' ');
        return out.toString().trim();
    }

    private static void menu(CategoriesAndFavoritesActivity activity, int action, int position) {
        // The item's id selects the action and its order carries the favourite's position; in
        // these tests 0 edits, 1 deletes and 2 starts reordering.
        RoboMenuItem item = new RoboMenuItem(action);
        item.setOrder(position);
        activity.onContextItemSelected(item);
        Ui.idle();
    }

    /** The categories of the device's commands (plus "no category") and the favourites grid; no profile closes it. */
    @Test
    public void openProfileShowsCategoriesAndFavourites() throws Exception {
        CategoriesAndFavoritesActivity screen = open();
        assertEquals("Home", Ui.text(screen, R.id.title));
        // The categories come from the device's commands, with No category as the last cell.
        assertEquals(List.of("Alarm", "Outputs", "Settings", "Date and time", "No category"),
                texts(screen, R.id.cat_gridview, R.id.info_textfield));
        assertEquals(List.of("Arm", "Status"), texts(screen, R.id.fav_gridview, R.id.favorite_label));
        assertEquals(View.GONE, screen.findViewById(R.id.fav_nonelabel).getVisibility());

        ViewGroup categories = screen.findViewById(R.id.cat_gridview);
        // Tapping the first cell's background opens the command list for cat_alarm.
        categories.getChildAt(0).findViewById(R.id.category_cell_background).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommandsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cat_alarm", intent.getStringExtra(CommandsListActivity.ARG_CATEGORY_ID));
        // The fifth cell, No category, starts the list with no category id.
        categories.getChildAt(4).findViewById(R.id.category_cell_background).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity().getStringExtra(CommandsListActivity.ARG_CATEGORY_ID));

        Ui.freshApp(); // a restarted process has no selected profile: these screens close
        assertTrue(Robolectric.buildActivity(CategoriesAndFavoritesActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(CommandsListActivity.class).create().get().isFinishing());
    }

    /** A tapped favourite is shown with recipient and access code, and Send sends it. */
    @Test
    public void tappedFavouriteIsSentWithTheAccessCode() throws Exception {
        CategoriesAndFavoritesActivity screen = open();
        ((RecyclerView) screen.findViewById(R.id.fav_gridview)).getChildAt(1).performClick();
        // Tapping the second favourite, Status, opens the send dialog with {code} already replaced
        // by 1234.
        Ui.idle();
        Dialog dialog = Ui.dialog();
        assertEquals("+393330000001", ((TextView) dialog.findViewById(R.id.recipient_content)).getText().toString());
        assertEquals("1234STATUS", ((TextView) dialog.findViewById(R.id.command_content)).getText().toString());
        // After Send, the SMS carries the shown recipient and text, and the dialog is closed.
        dialog.findViewById(R.id.send_sms_confirm_button).performClick();
        Ui.idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+393330000001", sms.getDestinationAddress());
        assertEquals("1234STATUS", sms.getText());
        assertFalse(dialog.isShowing());
    }

    /** Add opens CustomizeActivity; empty and duplicate names are refused; the new custom favourite is kept. */
    @Test
    public void addsACustomFavourite() throws Exception {
        CategoriesAndFavoritesActivity screen = open();
        // The left title button opens CustomizeActivity to add a favourite.
        Ui.click(screen, R.id.left_text_titlebar_button);
        Activity customize = Ui.next(screen);
        assertTrue(customize instanceof CustomizeActivity);
        // Saving with both fields empty is refused.
        Ui.click(customize, R.id.right_text_titlebar_button);
        assertEquals(Ui.string(R.string.error_empty_fields), Ui.message());
        Ui.type(customize, R.id.customize_description_textfield, "Arm");
        Ui.type(customize, R.id.customize_command_textfield, "OPEN");
        Ui.click(customize, R.id.right_text_titlebar_button);
        // Arm already names a favourite, so it is refused as a duplicate.
        assertEquals(Ui.string(R.string.error_double_favorite_name), Ui.message());
        // The name is trimmed to Gate, and OPEN is stored as {code}OPEN, marked custom, at
        // position 2 after the existing two.
        Ui.type(customize, R.id.customize_description_textfield, " Gate ");
        Ui.click(customize, R.id.right_text_titlebar_button);
        assertTrue(customize.isFinishing());
        assertEquals("0:Arm={code}ARM 1:Status={code}STATUS 2:Gate={code}OPEN*", stored());

        resume();
        assertEquals(List.of("Arm", "Status", "Gate"), texts(screen, R.id.fav_gridview, R.id.favorite_label));
    }

    /** Edit opens FavoriteActivity (rename, duplicate refused) or, for a custom one, CustomizeActivity. */
    @Test
    public void editsFavourites() throws Exception {
        CategoriesAndFavoritesActivity screen = open();
        // Edit on position 0 opens the rename screen filled with Arm.
        menu(screen, 0, 0);
        Activity rename = Ui.next(screen);
        assertTrue(rename instanceof FavoriteActivity);
        assertEquals("Arm", Ui.text(rename, R.id.favorite_textfield));
        shadowOf(rename).setCurrentFocus(rename.findViewById(R.id.favorite_textfield));
        Ui.type(rename, R.id.favorite_textfield, "Status");
        Ui.click(rename, R.id.right_text_titlebar_button);
        // Status is already taken by the other favourite, so the rename is refused.
        assertEquals(Ui.string(R.string.error_double_favorite_name), Ui.message());
        Ui.type(rename, R.id.favorite_textfield, "Arm all");
        Ui.click(rename, R.id.right_text_titlebar_button);
        assertTrue(rename.isFinishing());

        // A custom favourite saved at position 2; resume puts it in the grid before it is edited.
        new DBFavorite("Gate", "user_command", "{code}OPEN", 2, new Date(), true, ProfileListActivity.selected_profile.getId()).SaveFavorite();
        resume();
        menu(screen, 0, 2);
        Activity customize = Ui.next(screen);
        assertTrue(customize instanceof CustomizeActivity);
        assertEquals("Gate", Ui.text(customize, R.id.customize_description_textfield));
        assertEquals("OPEN", Ui.text(customize, R.id.customize_command_textfield));
        CheckBox code = customize.findViewById(R.id.customize_access_code);
        // The stored {code}OPEN is shown as OPEN with the access-code box checked.
        assertTrue(code.isChecked());
        code.setChecked(false);
        Ui.type(customize, R.id.customize_command_textfield, "1234OPEN");
        Ui.click(customize, R.id.right_text_titlebar_button);
        assertTrue(customize.isFinishing());
        // With the box cleared, the command is stored as typed, 1234OPEN, without the placeholder.
        assertEquals("0:Arm all={code}ARM 1:Status={code}STATUS 2:Gate=1234OPEN*", stored());
    }

    /** Delete asks first and renumbers; Reorder moves cells and Done or Back saves the positions. */
    @Test
    public void deletesAndReordersFavourites() throws Exception {
        CategoriesAndFavoritesActivity screen = open();
        // A third favourite, so the deletion below has entries to renumber.
        new DBFavorite("Disarm", "unlock", "{code}DISARM", 2, new Date(), false, ProfileListActivity.selected_profile.getId()).SaveFavorite();
        resume();
        menu(screen, 1, 0);
        // Delete first asks with a confirm message, and Negative keeps all three favourites.
        assertEquals(Ui.string(R.string.favorite_delete_message), Ui.message());
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, ProfileListActivity.selected_profile.getFavorites().size());
        menu(screen, 1, 0);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // Positive deletes Arm at position 0, and the remaining two move down to 0 and 1.
        assertEquals("0:Status={code}STATUS 1:Disarm={code}DISARM", stored());

        menu(screen, 2, 0);
        // Reorder mode hides the Add button and shows the right button, used here as Done.
        assertEquals(View.GONE, screen.findViewById(R.id.left_text_titlebar_button).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.right_text_titlebar_button).getVisibility());
        RecyclerView grid = screen.findViewById(R.id.fav_gridview);
        // The grid's adapter is wrapped by the drag library, so the test finds
        // CategoryAndFavoritesAdapter inside it and moves item 0 to 1 directly.
        WrapperAdapterUtils.findWrappedAdapter(grid.getAdapter(), CategoryAndFavoritesAdapter.class).onMoveItem(0, 1);
        Ui.click(screen, R.id.right_text_titlebar_button);
        // Done saves Disarm at 0 and Status at 1 and brings the Add button back.
        assertEquals("0:Disarm={code}DISARM 1:Status={code}STATUS", stored());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.left_text_titlebar_button).getVisibility());

        menu(screen, 2, 0);
        WrapperAdapterUtils.findWrappedAdapter(grid.getAdapter(), CategoryAndFavoritesAdapter.class).onMoveItem(1, 0);
        // Back while reordering saves the reversed move and leaves the screen open instead of
        // finishing it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals("0:Status={code}STATUS 1:Disarm={code}DISARM", stored());
    }
}
