/*
 * Robolectric UI tests for the profile list's info button. A short click opens the info screen. A
 * long press opens a language dialog, and choosing from it finishes the list and starts it again
 * in that language. The @After method puts both the JVM default locale and the shared context's
 * resource configuration back to English, so a language picked in one test cannot leak into the
 * next.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The info screen and the language choice. */
@RunWith(RobolectricTestRunner.class)
public class InfoLanguageTest {

    /**
     * This runs after every test, even one that fails. The language dialog changes the resources
     * of the shared context, and that change outlives the activity.
     */
    @After
    public void english() {
        Locale.setDefault(Locale.ENGLISH);
        Resources res = Ui.context().getResources();
        Configuration config = res.getConfiguration();
        // The locale field is set and then applied with updateConfiguration, so later string
        // lookups through these resources come out in English again.
        config.locale = Locale.ENGLISH;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** Version in the change-log title, website link opened, brochure row hidden. */
    @Test
    public void infoShowsVersionAndOpensWebsite() throws Exception {
        Ui.loggedIn();
        ProfileListActivity list = Ui.start(ProfileListActivity.class);
        Ui.click(list, R.id.info_button);
        InfoActivity info = (InfoActivity) Ui.next(list);

        // The expected title is formatted from the same resource with "1.0". The check is
        // therefore on the version substitution, not on the wording.
        assertEquals(Ui.string(R.string.change_log_title, "1.0"), Ui.text(info, R.id.change_log_title));
        assertEquals(View.GONE, info.findViewById(R.id.brochure).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.plus_button).getVisibility());
        Ui.click(info, R.id.website);
        // getNextStartedActivity pops the intent that the website click started. If nothing was
        // started it is null, and getAction fails the test.
        Intent web = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(Ui.string(R.string.website_url)), web.getData());
    }

    /** Long press on info -> Italiano relaunches the list in Italian, English brings it back. */
    @Test
    public void languageChoiceRelaunchesInThatLanguage() throws Exception {
        Ui.loggedIn();
        // A saved profile gives the list a row whose subtitle shows the device name in the current
        // language.
        Ui.profile("Casa", "gsm_alarm", "123456", 0);
        ProfileListActivity list = Ui.start(ProfileListActivity.class);

        // choose returns the relaunched activity. The old one is finishing, so every later check
        // must use the returned instance.
        list = choose(list, 2);
        assertEquals("Nessun profilo. Tocca + per aggiungere un nuovo profilo.", Ui.text(list, R.id.add_new_profile_hint));
        assertEquals("Centrale d'allarme GSM", deviceShown(list));

        // Row 1 switches back. The English device name shows that the row text was reloaded, not
        // only the dialog.
        list = choose(list, 1);
        assertEquals("GSM alarm panel", deviceShown(list));
    }

    private static ProfileListActivity choose(ProfileListActivity list, int row) throws Exception {
        // performLongClick returns true only when a long-click listener consumed the event.
        assertTrue(list.findViewById(R.id.info_button).performLongClick());
        Ui.idle();
        ListView items = ((AlertDialog) Ui.dialog()).getListView();
        // The label at position 2 is checked whatever row is chosen. This pins the dialog's order,
        // which the row indexes 1 and 2 depend on.
        assertEquals("Italiano", items.getAdapter().getItem(2).toString());
        items.performItemClick(items.getChildAt(row), row, row);
        Ui.idle();
        assertTrue(list.isFinishing());
        ProfileListActivity again = (ProfileListActivity) Ui.next(list);
        // Matching components shows that the list restarted itself rather than opening some other
        // screen.
        assertEquals(list.getIntent().getComponent(), again.getIntent().getComponent());
        return again;
    }

    private static String deviceShown(ProfileListActivity list) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.profile_list_view);
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return ((TextView) rows.getChildAt(0).findViewById(R.id.profile_subtitle_text_view)).getText().toString();
    }
}
