/*
 * Robolectric test that writes a one-device definitions file to external storage and opens the
 * file picker with a long press on the profile list's centre image. It then picks the file and
 * hands the picker's result back to the list, which finishes and relaunches. A new profile then
 * offers the device from the picked file. The After hook resets the app so the loaded definitions
 * do not reach later tests.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;
import com.fenmeren.shared.main.file_stuff.ActivityFilePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Load another definitions file picked from local storage. */
@RunWith(RobolectricTestRunner.class)
public class DefinitionsPickerTest {

    @After
    public void reset() throws Exception {
        Ui.freshApp();
    }

    /** Long press on the title image, pick the file, the list relaunches and the new device is offered. */
    @Test
    public void pickedDefinitionsOfferTheirDevice() throws Exception {
        Ui.loggedIn();
        // External storage is marked mounted before the file is written to its directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "more_devices.xml");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("<global><device uid=\"siren\" codeLength=\"4\"><text lang=\"en\">GSM siren</text>"
                    + "<command commandString=\"{code}SIREN\" /></device></global>");
        }
        ProfileListActivity list = Ui.start(ProfileListActivity.class);
        assertTrue(list.findViewById(R.id.centre_image).performLongClick());
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ActivityFilePicker.PICK_FILEITEM, pick.requestCode);

        ActivityFilePicker picker = Ui.start(ActivityFilePicker.class, pick.intent);
        ListView rows = (ListView) picker.findViewById(R.id.fm_list);
        // The picker fills its list asynchronously, so the test polls until the file's row appears
        // before clicking it.
        Ui.waitFor(() -> position(rows, file.getName()) >= 0);
        int at = position(rows, file.getName());
        // Clicking the row's view finishes the picker with RESULT_OK and the file path in the
        // picked_file extra.
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, at);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(file.getPath(), picked.getStringExtra("picked_file"));

        // Delivering that result makes the list finish, and Ui.next gets the relaunched list.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Ui.idle();
        assertTrue(list.isFinishing());
        list = (ProfileListActivity) Ui.next(list);
        Ui.click(list, R.id.plus_button);
        ProfileActivity profile = (ProfileActivity) Ui.next(list);
        ListView devices = (ListView) profile.findViewById(R.id.list_devices);
        // A single device is offered, and its label is the text element of the picked file.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("GSM siren", ((TextView) devices.getAdapter().getView(0, null, devices)).getText().toString());
    }

    /**
     * Returns the index of the row whose name label equals name, or -1 when no row matches or the
     * adapter is still null, which lets waitFor poll before the list is filled.
     */
    private static int position(ListView rows, String name) {
        ListAdapter items = rows.getAdapter();
        for (int i = 0; items != null && i < items.getCount(); i++)
            if (name.equals(((TextView) items.getView(i, null, rows).findViewById(R.id.fmi_name)).getText().toString())) return i;
        return -1;
    }
}
