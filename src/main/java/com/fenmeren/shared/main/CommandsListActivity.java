/*
 * Lists the commands of one category for the device of the currently selected profile, and opens a
 * command screen when a row is tapped. onCreate finishes at once when no profile is selected;
 * otherwise it resolves the device through the static selected profile and the global device map
 * and fills a CommandAdapter from that device's commands. The row click listener is attached only
 * in onCreateOptionsMenu, so rows react only once the options menu has been built. While resumed,
 * a broadcast receiver shows a toast for the result of a sent SMS; it is registered in onResume
 * and unregistered in onPause.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.definitions.AbsList;
import com.fenmeren.shared.definitions.Category;
import com.fenmeren.shared.definitions.Command;
import com.fenmeren.shared.definitions.Device;

public class CommandsListActivity extends AbsActivity {
    private Category category;
    private Device device;
    private AbsList<Command> commands;
    String selected_category;
    CommandAdapter adapter;
    ListView commands_list_view;
    BroadcastReceiver smsSentReceiver;
    public static final String ARG_CATEGORY_ID = "commands_category_key";

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commands_list);
        commands_list_view = (ListView) findViewById(R.id.commands_list_view);
        // The same category key picks the device's commands and looks up the category shown in the
        // title; getStringExtra returns null when the extra is absent.
        selected_category = getIntent().getStringExtra(ARG_CATEGORY_ID);
        /* The DEVICE is an important part here, since the data required for the app to operate properly
         * is packed with it. And it is THE device defined with the selected profile (@selected_profile).
         *
         * Got the target device, now we unwrap the commands related to the received category
         * into a list too.
         */
        if (ProfileListActivity.selected_profile == null) { finish(); return; }
        // The device is assigned inside the condition, looked up by the profile's device key, and
        // only a found device fills commands and category.
        if ((device = ProfileListActivity.GLOBAL.devices().get(ProfileListActivity.selected_profile.getDevice())) != null) {
            // With no matching device, commands and category stay null. The list is then empty and
            // the title falls back to R.string.no_category.
            commands = device.commands(selected_category);
            category = device.commandCategories().get(selected_category);
            }
        // The adapter is given its own AbsList built from commands, while the click listener
        // indexes commands directly, so row positions rely on both keeping the same order.
        adapter = new CommandAdapter(this, new AbsList<Command>(commands));
        commands_list_view.setAdapter(adapter);
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setActionBarCustom(R.layout.text_title_bar);

        // creating the title string for the action bar using the command category name
        if(category != null)
            ((TextView) findViewById(R.id.title)).setText(category.text().toString());
        else
            ((TextView) findViewById(R.id.title)).setText(R.string.no_category);

        // making the right side button invisible
        ((TextView)findViewById(R.id.right_text_titlebar_button)).setVisibility(View.INVISIBLE);
        // adding a listener for each listed command
        setSelectedCommandListener();
        // Returning true lets the menu be shown; this callback is also the only caller of
        // setSelectedCommandListener.
        return true;
        }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides the previous screen back in from the left, the reverse of the right-to-left slide
        // used when a command is opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void setSelectedCommandListener() {
        commands_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(CommandsListActivity.this, CommandActivity.class);
                // The tapped row's position indexes commands, and CommandActivity receives that
                // command's uid under the "command_id_key" extra.
                intent.putExtra("command_id_key", commands.get(position).uid());
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }
            });
        }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on every resume and replaces the field, so the receiver
        // registered here is the one the next onPause unregisters.
        smsSentReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultCode reads the result code set for the sent-SMS broadcast; only
                // RESULT_OK shows the success toast, and every other code shows the failure toast.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getBaseContext(), R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // The action comes from a string resource, so only broadcasts with exactly that action
        // reach this receiver.
        registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));

    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (this) {
            if(smsSentReceiver!=null) unregisterReceiver(smsSentReceiver);
        }
    }

    private final class CommandAdapter extends ArrayAdapter<Command> {

        /**
         * Row count captured at construction; getView uses it to decide whether a next row exists
         * for the grouping check.
         */
        int command_list_size;

        public CommandAdapter(Context context, AbsList<Command> commands) {
            super(context, R.layout.command_row, commands.toArray(new Command[0]));
            command_list_size = commands.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            Command previous_command = null;
            Command command;
            Command next_command = null;

            // Recycled rows carry their ViewHolder in the tag, so the child lookups and the arrow
            // tint below run only once per inflated row.
            if (convertView == null) {
                // inflating a new row view when none can be reused
                convertView = (
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                ).inflate(R.layout.command_row, null);
                holder = new ViewHolder();
                holder.command_image = (ImageView) convertView.findViewById(R.id.command_image);
                holder.command_label = (TextView) convertView.findViewById(R.id.command_label);
                // Applying different colors on right_arrow for supporting GSM-I-do
                if(getResources().getString(R.string.app_name).equals("GSM-I-do")) {
                    ImageView command_line_element =
                            (ImageView) convertView.findViewById(R.id.command_right_arrow);
                    // The arrow is tinted an opaque dark grey (RGB 51, 51, 51), only when the app
                    // name resource equals that exact value.
                    command_line_element.setColorFilter(Color.argb(255, 51, 51, 51));
                }

                convertView.setTag(holder);
                }
            else
                holder = (ViewHolder) convertView.getTag();

            if (position > 0)
                previous_command = getItem(position - 1);

            command = getItem(position);

            if (position + 1 < command_list_size)
                next_command = getItem(position + 1);

            // Rows group by groupNumber: with numbers 1, 1, 2, row 0 has no previous row and shows
            // the section gap, and since 1 >= 1 it shows the row separator; row 1 groups with row
            // 0 so its gap is hidden, and 1 >= 2 fails so its separator is hidden; row 2 shows a
            // gap again and, having no next row, no separator.
            boolean group_with_previous_command = previous_command != null
                && previous_command.groupNumber() >= command.groupNumber();

            boolean group_with_next_command = next_command != null
                && command.groupNumber() >= next_command.groupNumber();

            // A section gap therefore appears only above the first row and wherever groupNumber
            // rises from the row before.
            if (!group_with_previous_command)
                convertView.findViewById(R.id.section_separator_empty).setVisibility(View.VISIBLE);
            else
                convertView.findViewById(R.id.section_separator_empty).setVisibility(View.GONE);

            if (!group_with_next_command)
                convertView.findViewById(R.id.row_separator_view).setVisibility(View.GONE);
            else
                convertView.findViewById(R.id.row_separator_view).setVisibility(View.VISIBLE);

            // Icon and label are set on every bind because a recycled row still shows the previous
            // command's values.
            Utils.setImage(holder.command_image, command.icon().toString());
            holder.command_label.setText(command.text().toString());

            return convertView;

        }

        private class ViewHolder {
            public ImageView command_image;
            public TextView  command_label;
        }
    }

}
