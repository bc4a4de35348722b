/*
 * Robolectric tests for the app password. When ProfileListActivity starts, it asks for a password
 * screen for result. The helpers start that screen from the recorded intent, fill its fields,
 * press the title-bar button and read back any error dialog. Results go back to the requesting
 * activity by hand through receiveResult. The helpers share two fields, the entry controller and
 * the last requested intent, and each startEntry or passwordScreen call overwrites them.
 * Ui.freshApp begins every test and is called again mid-test to simulate a new launch. A stored
 * password is seeded straight into shared preferences.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


/** The app password (create, enter, change, reset) and when it is asked for. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Controller of the entry activity. It is kept so a test can pause and resume the same
     * instance later.
     */
    private ActivityController<ProfileListActivity> entry;
    /**
     * The intent of the latest password request. receiveResult needs this same intent to match the
     * pending request.
     */
    private Intent asked;

    @Before
    public void fresh() throws Exception {
        Ui.freshApp();
    }

    /** Starts the entry screen and returns the password screen it asked for (null when none). */
    private Activity startEntry() throws Exception {
        // setup() runs create, start and resume. The password request is expected during that
        // lifecycle, and idle lets any work posted there run first.
        entry = Robolectric.buildActivity(ProfileListActivity.class).setup();
        Ui.idle();
        return passwordScreen(entry.get());
    }

    private Activity passwordScreen(Activity from) throws Exception {
        // Taking the request removes it from the shadow's queue, so a later call sees only newer
        // requests.
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null) return null;
        asked = next.intent;
        // The class is resolved from the intent's component, so one helper serves the create,
        // insert and edit screens. Starting with the same intent passes its extras along.
        return Ui.start(Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class), asked);
    }

    private static void storePassword(String password) {
        // commit writes synchronously, so the value is stored before the entry screen starts and
        // reads it.
        Ui.context().getSharedPreferences("preferences_key", Context.MODE_PRIVATE).edit()
                .putString("password_key", password).commit();
    }

    /** Clicks the title-bar button and returns the error shown (null when none), closing it. */
    private static String done(Activity screen) {
        Ui.click(screen, R.id.right_text_titlebar_button);
        String error = Ui.message();
        // The error is dismissed here so the next done() call finds only its own dialog.
        if (error != null) Ui.press(DialogInterface.BUTTON_POSITIVE);
        return error;
    }

    private static void assertLoggedIn(Activity screen) {
        assertTrue(screen.isFinishing());
        // Finishing with RESULT_OK is what the requesting screen receives as a successful login.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** First start: the create screen rejects empty and mismatched passwords, then stores it and the list stays. */
    @Test
    public void firstStartCreatesThePassword() throws Exception {
        Activity create = startEntry();
        assertTrue(create instanceof PasswordActivityCreate);
        // Nothing has been typed yet, so the empty check fires before the match check.
        assertEquals(Ui.string(R.string.error_void_password), done(create));
        Ui.type(create, R.id.insert_password_textfield, "1234");
        Ui.type(create, R.id.repeat_password_textfield, "1243");
        assertEquals(Ui.string(R.string.error_password_mismatch), done(create));
        Ui.type(create, R.id.repeat_password_textfield, "1234");
        assertNull(done(create));
        assertLoggedIn(create);
        // After a successful create, the list gets RESULT_OK back and must stay open.
        shadowOf(entry.get()).receiveResult(asked, Activity.RESULT_OK, null);
        assertFalse(entry.get().isFinishing());

        // The second launch finds the stored password and asks for the insert screen, not the
        // create screen.
        Ui.freshApp();
        assertTrue(startEntry() instanceof PasswordActivityInsert);
    }

    /** Later start: empty and wrong password errors, then login; a screen-off asks again on resume, a plain pause does not. */
    @Test
    public void laterStartAndScreenOffAskForThePassword() throws Exception {
        storePassword("1234");
        Activity insert = startEntry();
        assertTrue(insert instanceof PasswordActivityInsert);
        assertEquals(Ui.string(R.string.error_void_password), done(insert));
        Ui.type(insert, R.id.insert_password_textfield, "4321");
        assertEquals(Ui.string(R.string.error_wrong_password), done(insert));
        Ui.type(insert, R.id.insert_password_textfield, "1234");
        assertNull(done(insert));
        assertLoggedIn(insert);

        // A plain pause and resume after login asks nothing, so no request is queued and
        // passwordScreen returns null.
        entry.pause().resume();
        Ui.idle();
        assertNull(passwordScreen(entry.get()));

        // Idling after the broadcast lets its receiver run before the pause. The following resume
        // must then ask again.
        Ui.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Ui.idle();
        entry.pause().resume();
        Ui.idle();
        assertTrue(passwordScreen(entry.get()) instanceof PasswordActivityInsert);
    }

    /** A refused password closes the app: other screens restart the entry point, which then finishes. */
    @Test
    public void refusedPasswordClosesTheApp() throws Exception {
        storePassword("1234");
        ProfileActivity other = Ui.start(ProfileActivity.class);
        // Starting a screen other than the list also asks for the password when one is stored.
        assertTrue(passwordScreen(other) instanceof PasswordActivityInsert);
        // On a cancel, this screen finishes and starts the list, and the list then finishes as
        // well.
        shadowOf(other).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(other.isFinishing());
        Activity restarted = Ui.next(other);
        assertTrue(restarted instanceof ProfileListActivity);
        assertTrue(restarted.isFinishing());
    }

    /** Change: the old password is checked, the new one then replaces it and logs in. */
    @Test
    public void changeChecksTheOldPassword() throws Exception {
        storePassword("1234");
        PasswordActivityInsert insert = (PasswordActivityInsert) startEntry();
        Ui.click(insert, R.id.edit_password_label);
        // The edit screen is requested by the insert screen, so its request is read from that
        // activity's queue.
        Activity edit = passwordScreen(insert);
        assertTrue(edit instanceof PasswordActivityEdit);
        assertEquals(Ui.string(R.string.error_void_password), done(edit));
        // The old password is wrong while new and repeat match, so only the current-password check
        // can fail. Next the old one is fixed and repeat is broken, which isolates the mismatch
        // check.
        Ui.type(edit, R.id.old_password_textfield, "9999");
        Ui.type(edit, R.id.new_password_textfield, "abcd");
        Ui.type(edit, R.id.repeat_password_textfield, "abcd");
        assertEquals(Ui.string(R.string.error_wrong_current_password), done(edit));
        Ui.type(edit, R.id.old_password_textfield, "1234");
        Ui.type(edit, R.id.repeat_password_textfield, "abce");
        assertEquals(Ui.string(R.string.error_password_mismatch), done(edit));
        Ui.type(edit, R.id.repeat_password_textfield, "abcd");
        assertNull(done(edit));
        assertLoggedIn(edit);
        // The edit result passed to the insert screen makes it finish logged in too.
        shadowOf(insert).receiveResult(asked, Activity.RESULT_OK, null);
        assertLoggedIn(insert);

        Ui.freshApp();
        Activity again = startEntry();
        Ui.type(again, R.id.insert_password_textfield, "1234");
        // On a new launch the replaced password "1234" is refused and "abcd" is accepted.
        assertEquals(Ui.string(R.string.error_wrong_password), done(again));
        Ui.type(again, R.id.insert_password_textfield, "abcd");
        assertNull(done(again));
        assertLoggedIn(again);
    }

    /** Reset (confirmed): the password and all profiles are erased; the next start asks to create one. */
    @Test
    public void resetErasesPasswordAndProfiles() throws Exception {
        storePassword("1234");
        Ui.profile("Home", "gsm_alarm", "123456", 0);
        Activity insert = startEntry();
        Ui.click(insert, R.id.reset_password_label);
        // Reset asks for confirmation first. The positive button erases everything and logs in.
        assertEquals(Ui.string(R.string.reset_password_warning_textfield), Ui.message());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertLoggedIn(insert);
        // DATABASE_HANDLER is static on the list class. A count of 0 shows the seeded profile was
        // erased.
        assertEquals(0, ProfileListActivity.DATABASE_HANDLER.countProfiles());

        Ui.freshApp();
        assertTrue(startEntry() instanceof PasswordActivityCreate);
    }
}
