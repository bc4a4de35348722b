package app.it.gizeta869;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenmeren.shared.main.ProfileListActivity;

/**
 * SplashScreenActivity class, begin of the program execution.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        // Begin the main program activity loading
        Intent i = new Intent(this, ProfileListActivity.class);
        // Starting the profile list and then finishing means Back from that list leaves the app
        // instead of returning to this splash screen.
        startActivity(i);

        // close the splash activity
        finish();
    }
}
