/*
 * Edits an existing favorite, or creates a new custom one for the selected profile, from a
 * description, a command text and an access-code checkbox. A stored command string starting with
 * "{code}" is shown without that prefix and with the box checked, and the prefix is put back on
 * save. onClick validates and saves, and is also run by the Yes button of the dialog that
 * onBackPressed opens when the fields differ from the stored values. Saving goes through
 * DBFavorite itself, updating the loaded favorite or saving a new one placed after the profile's
 * existing favorites.
 */
package com.fenmeren.shared.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;

import java.util.Date;

public class CustomizeActivity extends AbsActivity implements View.OnClickListener {
    private DBFavorite passed_favorite;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);

        // the favorite to be edited can be passed via its id in the intent
        int favorite_id = getIntent().getIntExtra("favorite_id_key", -1);

        // filling the fields with data from the passed favorite
        if(favorite_id != -1) {

            // When no id is passed or the lookup returns null, passed_favorite stays null and the
            // screen acts as a create form.
            passed_favorite = ProfileListActivity.DATABASE_HANDLER.getFavoriteById(favorite_id);

            if (passed_favorite != null) {

                String command_description = passed_favorite.getName();
                String send_text = passed_favorite.getCommand_string();

                // For example "{code}1234" is shown as "1234" with the box checked, while "1234"
                // is shown unchanged with the box unchecked.
                boolean with_access_code = hasAccessCode(send_text);
                send_text = trimAccessCode(send_text, with_access_code);

                ((EditText) findViewById(R.id.customize_description_textfield)).setText(command_description);
                ((EditText) findViewById(R.id.customize_command_textfield)).setText(send_text);
                ((CheckBox) findViewById(R.id.customize_access_code)).setChecked(with_access_code);

                }
            }
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setActionBarCustom(R.layout.text_title_bar);

        // setting the title of the action bar
        ((TextView) findViewById(R.id.title)).setText(R.string.customize_title);

        // changing the text for the button on the right side of the action bar
        ((TextView) findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_save);

        // every element in the action bar ready to listening
        findViewById(R.id.right_text_titlebar_button).setOnClickListener(this);

        return true;
        }

    @Override
    public final void onBackPressed() {
        // checking if there is some changes done
        String favorite_profile_name_txt = ((EditText) findViewById(R.id.customize_description_textfield)).getText().toString().trim();
        String command_txt = ((EditText) findViewById(R.id.customize_command_textfield)).getText().toString().trim();
        boolean with_access_code = ((CheckBox) findViewById(R.id.customize_access_code)).isChecked();

        // With no favorite loaded the baseline is an empty name and text with the access code
        // counted as on, so typed text or an unchecked box counts as a change.
        String name = passed_favorite == null ? "" : passed_favorite.getName();
        String text = passed_favorite == null ? "" : passed_favorite.getCommand_string();
        boolean sent_with_access_code = passed_favorite == null || hasAccessCode(text);

        text = trimAccessCode(text, sent_with_access_code);

        // Fields are trimmed before comparing; a difference opens a dialog where Yes saves, Cancel
        // only closes the dialog and No leaves without saving.
        if (!favorite_profile_name_txt.equals(name) || !command_txt.equals(text) || with_access_code != sent_with_access_code) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(CustomizeActivity.this);
            builder.setTitle(R.string.save_changes_warning_title);
            builder.setMessage(R.string.save_changes_message);
            builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // onClick never reads its view argument, so null is passed; a validation error
                    // there keeps the screen open.
                    CustomizeActivity.this.onClick(null);
                    }
                }).setNeutralButton(R.string.button_cancel, null).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                @Override // ... and no changes will be done
                public final void onClick(DialogInterface dialog, int which) {
                    // Calls the superclass method directly, skipping this override's change check,
                    // so the activity closes.
                    CustomizeActivity.super.onBackPressed();
                    CustomizeActivity.this.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
                    }
                });

                builder.create().show();
            }
        else {
            super.onBackPressed();
            super.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            }
        }

    @Override
    public final void onClick(View v) {
        // reading the entered values
        String favorite_profile_name_txt = ((EditText) findViewById(R.id.customize_description_textfield)).getText().toString().trim();
        String command_txt = ((EditText) findViewById(R.id.customize_command_textfield)).getText().toString().trim();
        boolean with_access_code = ((CheckBox) findViewById(R.id.customize_access_code)).isChecked();

        // Both values are trimmed first, so whitespace-only input counts as empty.
        if (favorite_profile_name_txt.isEmpty() || command_txt.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.error_empty_fields);
            builder.setTitle(R.string.error_insert_favorite_title);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
            return;
            }

        // checking if a favorite with the specified description already exists
        if (passed_favorite == null || !favorite_profile_name_txt.equals(passed_favorite.getName()))
            for (DBFavorite current : ProfileListActivity.selected_profile.getFavorites())
                if (favorite_profile_name_txt.equals(current.getName())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.error_double_favorite_name);
                    builder.setTitle(R.string.error_insert_favorite_title);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                    return;
                    }
        // Restores the prefix removed for display, e.g. "1234" with the box checked is stored as
        // "{code}1234".
        if (with_access_code)
            command_txt = "{code}" + command_txt;

        // the invoked activity may be used to update or create a favorite
        // in the following if..else block one of them will be executed
        if (passed_favorite != null) {
            passed_favorite.setName(favorite_profile_name_txt);
            passed_favorite.setCommand_string(command_txt);
            // Only name and command string change on edit; image, position, timestamp and custom
            // flag keep their loaded values.
            passed_favorite.updateFavorite();
            }
        else {

            // For example, a profile with 3 favorites gives the new one position 3.
            int num_of_exist_fav = ProfileListActivity.selected_profile.getFavorites().size();

            // the creation time of the new favorite
            Date timestamp = new Date();
            DBFavorite newFavorite = new DBFavorite();
            newFavorite.setName(favorite_profile_name_txt);
            newFavorite.setCommand_string(command_txt);
            // The same image name the favorites adapter falls back to when an image is unknown.
            newFavorite.setImage_name("user_command");
            newFavorite.setId_profile(ProfileListActivity.selected_profile.getId());

            // placing this favorite at the end of the list position
            newFavorite.setPosition(num_of_exist_fav);
            newFavorite.setTimestamp(timestamp);
            // The custom flag makes the favorites grid show the user ribbon instead of the star
            // ribbon.
            newFavorite.setIsCustom(true);
            newFavorite.SaveFavorite();
            }

        // Leaves with the same slide-down animation used when backing out.
        finish();
        super.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
        }

    private static final boolean hasAccessCode(String pChars){
        return pChars != null && pChars.startsWith("{code}");
    }

    /**
     * With pHasCode true, "{code}AB" becomes "AB"; a string shorter than the prefix, such as "",
     * or a false pHasCode returns the input unchanged.
     */
    private static final String trimAccessCode(String pChars, boolean pHasCode){
        int accessCodeLength = "{code}".length();
        return pChars != null && pChars.length() >= accessCodeLength && pHasCode ? pChars.substring(accessCodeLength) : pChars;
    }
    }
