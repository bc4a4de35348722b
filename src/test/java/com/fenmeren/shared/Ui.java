package com.fenmeren.shared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;


import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.database.DatabaseHandler;
import com.fenmeren.shared.main.AbsActivity;
import com.fenmeren.shared.main.ProfileListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Date;

/** Test helpers: drive the app's screens under Robolectric as a user would. */
public final class Ui {

    private Ui() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (60 s at most), for work done on other threads. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Checked before the last idle: a passing state (such as "connecting") may end in it.
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
        idle();
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity the given one started last (null when none). */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Forgets the app state that lives in static fields, as a fresh process would. */
    public static void freshApp() throws Exception {
        ProfileListActivity.GLOBAL = null;
        ProfileListActivity.selected_profile = null;
        ProfileListActivity.DATABASE_HANDLER = new DatabaseHandler(context());
        setStatic("logged", Boolean.FALSE);
        setStatic("screen_off", null); // registered with an earlier test's application
    }

    /** As after a successful password entry. */
    public static void loggedIn() throws Exception {
        freshApp();
        setStatic("logged", Boolean.TRUE);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = AbsActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static DBProfile profile(String name, String device, String code, int position) {
        DBProfile profile = new DBProfile(name, "+393330000001", code, device, position, new Date(), null);
        profile.setId((int) profile.SaveProfile());
        return profile;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceName(id));
        view.performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, or null when no dialog is showing. */
    public static String message() {
        Dialog dialog = dialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    public static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    /** A stand-in contacts provider: every phone row is "333 7654321", Mario Rossi. */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] { "333 7654321", "Mario Rossi" });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    public static String string(int id, Object... args) {
        return context().getString(id, args);
    }
}
