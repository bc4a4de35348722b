/*
 * Starts the splash with the logged-in flag set in static state, then checks that the splash
 * finishes itself and that the activity it started is the profile list. On the list, Back shows
 * the close-app message, and its positive button finishes the list.
 */
package app.it.gizeta869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The splash screen opens the profile list; Back there asks to close the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensTheListAndBackAsksToClose() throws Exception {
        Ui.loggedIn();
        SplashScreenActivity splash = Ui.start(SplashScreenActivity.class);
        // The splash finishes right after it starts its successor.
        assertTrue(splash.isFinishing());
        ProfileListActivity list = (ProfileListActivity) Ui.next(splash);

        list.onBackPressed();
        // The close dialog only appears after the looper runs.
        Ui.idle();
        assertEquals(Ui.string(R.string.close_app_message), Ui.message());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
    }
}
