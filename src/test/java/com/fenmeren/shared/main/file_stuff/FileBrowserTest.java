/*
 * Robolectric end-to-end tests of ActivityFileBrowser, opened from the profile list's menu, where
 * rows 0, 1 and 2 lead to load, save and file management. Each storage tab (local, Google Drive,
 * Dropbox) runs the same roundTrip. The fields carry state between helpers: the list, the browser
 * intent and controller, the current tab's fragment, and the account picked in the connect dialog.
 * open() resets all of them each time the browser is reopened. The fragment's work runs in the
 * background, so every action that starts some is followed by work(), which waits until isWorking
 * is false. Results from ActivityInputLCF and from the browser are passed back by hand with
 * receiveResult.
 */
package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Save, load and manage configuration files on each tab; cloud accounts. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    private ProfileListActivity list;
    private Intent browserIntent;
    private ActivityController<ActivityFileBrowser> browser;
    private FragmentFileBrowser fragment;
    private String chosen;

    /** Save, load and manage files on the Local tab (external storage). */
    @Test
    public void localTab() throws Throwable {
        // The Local tab needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        roundTrip(ManagerType.MT_LOCAL, null);
        // By the end the round trip has deleted everything, so the storage root lists nothing.
        assertArrayEquals(new String[0], Environment.getExternalStorageDirectory().list());
    }

    /** Files and accounts on the Google Drive tab, signed in with the device's Google account. */
    @Test
    public void googleDriveTab() throws Throwable {
        // The Google account added to the shadow AccountManager is the one the Drive tab offers in
        // its account dialog.
        shadowOf(AccountManager.get(Ui.context())).addAccount(new Account("me@example.com", "com.google"));
        roundTrip(ManagerType.MT_GOOGLEDRIVE, "me@example.com");
    }

    /** Files and accounts on the Dropbox tab, signed in through the sign-in activity. */
    @Test
    public void dropboxTab() throws Throwable {
        // A fresh temporary directory is published through a system property for the Dropbox tab.
        // It is cleared in finally so it cannot leak into other tests.
        System.setProperty("dropbox.standin.root", java.nio.file.Files.createTempDirectory("dropbox").toString());
        try {
            roundTrip(ManagerType.MT_DROPBOX, "user@dropbox.local");
        } finally {
            System.clearProperty("dropbox.standin.root");
        }
    }

    /** Cloud accounts and worker errors: no account fails to connect; a bad argument or folder is reported, path kept. */
    @Test
    public void connectErrorThenRetryAndWorkerErrors() throws Exception {
        Ui.loggedIn();
        list = Ui.start(ProfileListActivity.class);
        open(2, ManagerType.MT_GOOGLEDRIVE);
        // With no Google account on the device, connecting fails with this message.
        assertEquals(Ui.string(R.string.ail_connect_err_m), Ui.message());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(AccountManager.get(Ui.context())).addAccount(new Account("me@example.com", "com.google"));
        // Selecting the tab again, now that an account exists, shows the account dialog, and the
        // positive button connects.
        tab(ManagerType.MT_GOOGLEDRIVE);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        work();
        assertTrue(fragment.data.manager.isConnected());

        // An Integer argument is refused as wrong parameters. A name that is not in the folder is
        // reported instead, and the path stays at the root.
        fragment.data.startWork(WorkerNavigationEnter.class, 42);
        work();
        assertEquals("java.lang.IllegalArgumentException: Wrong parameters.", Ui.message());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        fragment.data.startWork(WorkerNavigationEnter.class, "ghost");
        work();
        assertEquals("java.lang.NullPointerException: Can't find a drive ID.", Ui.message());
        assertTrue(fragment.data.manager.getCurrentPath().isRoot());
    }

    /** Connect, make a folder, save chosen profiles with a password, load them back, browse, delete, disconnect. */
    private void roundTrip(ManagerType type, String account) throws Throwable {
        Ui.loggedIn();
        Ui.profile("Home", "gsm_alarm", "1234", 0);
        Ui.profile("Shop", "gsm_alarm", "5678", 1);
        list = Ui.start(ProfileListActivity.class);

        open(1, type);
        // Only tabs that need a connection have accounts, so the last-account check is skipped for
        // the Local tab.
        if (fragment.data.manager.requireConnection()) // a new account is remembered as the last one used
            assertEquals(fragment.data.manager.listAccounts(Ui.context())[0], fragment.data.manager.lastAccount(Ui.context()));
        click(R.id.fm_mkdir);
        ((TextView) Ui.dialog().findViewById(R.id.value)).setText("Folder1");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        work();
        assertEquals(Arrays.asList("Folder1"), names());
        click(R.id.right_text_titlebar_button);
        Intent request = next(fragment.getActivity(), ActivityInputLCF.class);
        ActivityInputLCF input = Ui.start(ActivityInputLCF.class, request);
        // The label starts as all profiles. Picking row 1 of the profile dialog narrows the save
        // to Home.
        assertEquals(Ui.string(R.string.ail_label_pall), Ui.text(input, R.id.ail_plabel));
        Ui.click(input, R.id.ail_pedit);
        ((AlertDialog) Ui.dialog()).getListView().performItemClick(null, 1, 1);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Home", Ui.text(input, R.id.ail_plabel));
        Ui.type(input, R.id.ail_name, "backup");
        View ok = input.findViewById(R.id.right_text_titlebar_button);
        // With both password fields empty, OK is enabled.
        assertTrue(ok.isEnabled()); // the password is optional
        Ui.type(input, R.id.ail_pass1, "abc");
        Ui.type(input, R.id.ail_pass2, "abc");
        // "abc" typed twice still disables OK, so three characters are too short. "abcd" against
        // "abc" disables it as a mismatch, and only "abcd" twice enables it.
        assertFalse(ok.isEnabled());
        Ui.type(input, R.id.ail_pass1, "abcd");
        assertFalse(ok.isEnabled());
        Ui.type(input, R.id.ail_pass2, "abcd");
        assertTrue(ok.isEnabled());
        result(request, input);
        finished(R.string.ail_save_done);

        // Extra is added after the save. Loading must leave only the saved Home, so it replaces
        // the whole profile list.
        Ui.profile("Extra", "gsm_alarm", "0000", 2);
        open(0, type);
        // On reopening, the dialog preselects the account used before. For the Local tab there is
        // none, so both values are null.
        assertEquals(account, chosen);
        assertEquals(Arrays.asList("Folder1", "backup.lcf"), names());
        load("zzzz");
        // A wrong password leaves the browser open, so the load can be tried again with the right
        // one.
        assertEquals(Ui.string(R.string.ail_open_err_pass_m), Ui.message());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        load("abcd");
        finished(R.string.ail_load_done);
        List<String> profiles = new ArrayList<>();
        for (DBProfile p : ProfileListActivity.DATABASE_HANDLER.getAllProfiles()) profiles.add(p.getName());
        assertEquals(Arrays.asList("Home"), profiles);

        open(2, type);
        // A tap on a folder enters it, and Back returns to the parent listing.
        tap("Folder1", false);
        work();
        assertEquals(Arrays.asList(), names());
        browser.get().onBackPressed();
        work();
        assertEquals(Arrays.asList("Folder1", "backup.lcf"), names());
        // In management mode a tap on a file asks for confirmation, and the positive button
        // removes it.
        tap("backup.lcf", false);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        work();
        OutputStream again = fragment.data.manager.makeFile("backup.lcf"); // a deleted name is free again
        // On Drive, deleting the name before closing the new file makes close throw IOException.
        // On the other tabs, close and then delete both succeed.
        if (type == ManagerType.MT_GOOGLEDRIVE) { // a commit that fails is reported
            assertTrue(fragment.data.manager.deleteItem("backup.lcf"));
            assertThrows(IOException.class, again::close);
        } else {
            again.close();
            assertTrue(fragment.data.manager.deleteItem("backup.lcf"));
        }
        // A long press on a folder also asks for confirmation, and afterwards the root is empty.
        tap("Folder1", true);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        work();
        assertEquals(Arrays.asList(), names());
        if (fragment.data.manager.requireConnection()) {
            // Selecting a connected tab offers to disconnect. Selecting it again shows the account
            // dialog, whose neutral button leaves no accounts listed.
            tab(type);
            assertEquals(Ui.string(R.string.ail_disconnect_message), Ui.message());
            Ui.press(DialogInterface.BUTTON_POSITIVE);
            assertFalse(fragment.data.manager.isConnected());
            tab(type);
            Ui.press(DialogInterface.BUTTON_NEUTRAL);
            assertEquals(0, fragment.data.manager.listAccounts(Ui.context()).length);
        }
        browser.get().onBackPressed();
        // Back at this point asks whether to abort, and confirming finishes the browser.
        assertEquals(Ui.string(R.string.fman_abort_m), Ui.message());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(browser.get().isFinishing());
    }

    /** Opens the browser from the profile list's menu item, on the tab, connected. */
    private void open(int item, ManagerType type) throws Exception {
        Ui.click(list, R.id.menu_button);
        ((AlertDialog) Ui.dialog()).getListView().performItemClick(null, item, item);
        Ui.idle();
        browserIntent = next(list, ActivityFileBrowser.class);
        browser = Robolectric.buildActivity(ActivityFileBrowser.class, browserIntent).setup();
        Ui.idle();
        tab(type);
        // Each tab's fragment is found by the tag ManagerType.toString().
        fragment = (FragmentFileBrowser) browser.get().getSupportFragmentManager().findFragmentByTag(type.toString());
        chosen = null;
        if (fragment.data.manager.requireConnection()) {
            ListView accounts = ((AlertDialog) Ui.dialog()).getListView();
            // The account recorded in chosen is the row the dialog has checked when it opens.
            chosen = String.valueOf(accounts.getItemAtPosition(accounts.getCheckedItemPosition()));
            Ui.press(DialogInterface.BUTTON_POSITIVE);
            // The wait ends once the work stops or a connection is under way. Dropbox stays in the
            // connecting state while its sign-in activity runs.
            Ui.waitFor(() -> !fragment.data.isWorking() || fragment.data.manager.isConnecting());
            if (type == ManagerType.MT_DROPBOX && fragment.data.manager.isConnecting()) {
                Ui.waitFor(() -> shadowOf(browser.get()).peekNextStartedActivity() != null);
                // The sign-in activity is run from its recorded intent. The browser is then cycled
                // through stop, restart and resume, so it resumes as it would on returning from
                // sign-in.
                Robolectric.buildActivity(AuthActivity.class, next(browser.get(), AuthActivity.class)).setup();
                browser.pause().stop().restart().start().resume();
            }
        }
        work();
    }

    /** A tap on a browser button the user can see and use. */
    private void click(int id) {
        View view = browser.get().findViewById(id);
        // The test fails when the button is hidden or disabled, because a user could not press it
        // then.
        assertTrue(view.isShown() && view.isEnabled());
        Ui.click(browser.get(), id);
    }

    private void tab(ManagerType type) {
        // Tabs are selected by ordinal, so the tab order must match the order ManagerType
        // declares.
        browser.get().getSupportActionBar().getTabAt(type.ordinal()).select();
        Ui.idle();
    }

    private void work() throws Exception {
        Ui.waitFor(() -> !fragment.data.isWorking());
    }

    private void load(String password) throws Exception {
        tap("backup.lcf", false);
        Intent request = next(browser.get(), ActivityInputLCF.class);
        ActivityInputLCF input = Ui.start(ActivityInputLCF.class, request);
        // When loading, the name field is disabled and only the password is filled in, once in
        // each field.
        assertFalse(input.findViewById(R.id.ail_name).isEnabled());
        Ui.type(input, R.id.ail_pass1, password);
        Ui.type(input, R.id.ail_pass2, password);
        result(request, input);
    }

    private void result(Intent request, ActivityInputLCF input) throws Exception {
        Ui.click(input, R.id.right_text_titlebar_button);
        assertTrue(input.isFinishing());
        // The input's result code and data go back to the browser by hand. work() then waits for
        // the save or load that the browser starts.
        shadowOf(browser.get()).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        work();
    }

    private void finished(int message) {
        assertTrue(browser.get().isFinishing());
        // The browser must end with RESULT_OK. After it is destroyed, its result is passed to the
        // list, which shows the done message.
        assertEquals(Activity.RESULT_OK, shadowOf(browser.get()).getResultCode());
        browser.pause().stop().destroy();
        shadowOf(list).receiveResult(browserIntent, Activity.RESULT_OK, null);
        Ui.idle();
        assertEquals(Ui.string(message), Ui.message());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
    }

    private void tap(String name, boolean longPress) {
        ListView view = fragment.list;
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Rows are matched on Item.name. If no row matches, the error lists the names present.
            if (!((Item) view.getAdapter().getItem(i)).name.equals(name)) continue;
            View row = view.getAdapter().getView(i, null, view);
            // A long press calls the list's long-click listener directly, with the row built
            // through the adapter.
            if (longPress) view.getOnItemLongClickListener().onItemLongClick(view, row, i, i);
            else view.performItemClick(row, i, i);
            Ui.idle();
            return;
        }
        throw new AssertionError("no " + name + " in " + names());
    }

    private List<String> names() {
        List<String> r = new ArrayList<>();
        // Names are read through fragment.wrap rather than the ListView.
        for (int i = 0; i < fragment.wrap.getCount(); i++) r.add(fragment.wrap.getItem(i).name);
        return r;
    }

    private static Intent next(Activity from, Class<?> type) {
        // Each call takes an intent off the queue. Intents for other classes are skipped and do
        // not come back.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        throw new AssertionError("not started: " + type.getSimpleName());
    }
}
