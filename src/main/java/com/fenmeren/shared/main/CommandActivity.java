/*
 * Shows one command of the device tied to the profile selected in ProfileListActivity, builds an
 * input row for each of the command's parameters, and turns the entered values into command text.
 * That text can be sent by SMS, copied to the clipboard or passed to FavoriteActivity, and a
 * calendar event can also be opened. Each parameter row writes its current value into the shared
 * values map under "{i}", where i is the parameter's position. CreateCommandString requires an
 * entry for every position and substitutes the entries into the command template. Contact-picker
 * results return through onActivityResult into fields found by tag, and an SMS sent-status
 * receiver lives between onResume and onPause.
 */
package com.fenmeren.shared.main;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.database.DBTag;
import com.fenmeren.shared.definitions.AbsDataArray;
import com.fenmeren.shared.definitions.AbsList;
import com.fenmeren.shared.definitions.AbsNodeBase;
import com.fenmeren.shared.definitions.Command;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Parameter;
import com.fenmeren.shared.definitions.ParameterDatetime;
import com.fenmeren.shared.definitions.ParameterPicker;
import com.fenmeren.shared.definitions.ParameterSwitch;
import com.fenmeren.shared.definitions.ParameterText;
import com.fenmeren.shared.definitions.ParameterText.Mode;
import com.fenmeren.shared.definitions.Tag;
import com.fenmeren.shared.main.file_stuff.MBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandActivity extends AbsActivity {

	/**
	 * Intent extra key for the id of the command to show; onCreate looks this id up in the
	 * selected device's command map.
	 */
	public static final String ARG_COMMAND_ID = "command_id_key";
	
	/**
	 * Input type for the generic and uppercase text modes: a text keyboard with the
	 * visible-password variation plus sentence capitalisation. It is applied through
	 * setRawInputType rather than setInputType.
	 */
	private static final int IT_GENERICTEXT = InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
	
	/**
	 * Parameter values keyed "{0}", "{1}", … by parameter position. A missing key means that
	 * parameter has no accepted value yet, and CreateCommandString then refuses to build the
	 * command.
	 */
	HashMap<String, String> values;

	/**
	 * Resolved once in onCreate from the selected profile; stays null when the profile, device or
	 * command id cannot be matched.
	 */
	private Command selected_command;
	/**
	 * Copied from the static ProfileListActivity.selected_profile at creation; its access code,
	 * SIM number, prefix and tags are read from here.
	 */
	private DBProfile selected_profile;
	private Device selected_device;
	
	/**
	 * The command's parameters, in the order that defines the "{i}" keys used by every row and by
	 * CreateCommandString.
	 */
	private AbsList<Parameter> parameters;
	
	/**
	 * Receiver created in each onResume for the broadcast action named by
	 * R.string.sms_sent_confirm, the same action the send button's PendingIntent fires.
	 */
	private BroadcastReceiver smsSentReceiver;
	
	/**
	 * Custom activation tag image, 
	 * that must be used to save image in favorites 
	 * instead of the "command" image.
	 */
	private String custom_tag_image;
	
	@Override protected final void onCreate(Bundle savedInstanceState) {
			
			// When the command cannot be resolved, the method returns right after setting the
			// layout, so no rows or action listeners are installed.
			super.onCreate(savedInstanceState);
			// Map's Values initialization
			this.values = new HashMap<String,String>();
			
			// The layout must be set before any findViewById call below.
			setContentView(R.layout.activity_command);
			
			// GSM-I-do, Arrows' colors for Calendar, Favorites, Clipboard and SMS rows
			String app_name = this.getResources().getString(R.string.app_name);
			String gsm_i_do = "GSM-I-do";
			
			// The four action-row arrows are tinted dark grey (ARGB 255, 51, 51, 51) only when the
			// app name resource equals this fixed name.
			if (app_name.equals(gsm_i_do)){
				ImageView calendar_arrow = (ImageView) this.findViewById(R.id.calendar_row_arrow);
				ImageView fav_arrow = (ImageView) this.findViewById(R.id.favorite_row_arrow);
				ImageView clip_arrow = (ImageView) this.findViewById(R.id.clipboard_row_arrow);
				ImageView sms_arrow = (ImageView) this.findViewById(R.id.send_sms_row_arrow);
				calendar_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
				fav_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
				clip_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
				sms_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
			}
			
			// Selected command from list
			Bundle b = this.getIntent().getExtras();
			String command_id = b.getString(CommandActivity.ARG_COMMAND_ID);
			
			this.selected_profile = ProfileListActivity.selected_profile;
			// Selected device from list
			if (this.selected_profile != null) {
				// The device is found by the profile's device id in the global device map, then
				// the command by the id passed in the intent.
				this.selected_device = ProfileListActivity.GLOBAL
					.devices()
					.get(this.selected_profile.getDevice());
				if (this.selected_device != null){
					this.selected_command = this.selected_device.commands().get(command_id);
				}
			}
					
			// Guard for an unresolved profile, device or command id; everything after this point
			// dereferences selected_command.
			if (this.selected_command == null) {
				return;
			}
			
			// Ottengo i parametri
			this.parameters = this.selected_command.parameters();
			
			// Set Image in Icon command: [0]
			ImageView image = (ImageView)findViewById(R.id.command_image);
			String command_image = this.selected_command.icon().toString();
			Utils.setImage(image, command_image);
			
			// Set Label and Command's description: [0] [1]
			TextView description_label = (TextView)findViewById(R.id.command_description_label);
			description_label.setText(this.selected_command.hint().toString());
			
			// Aggiungo Parameters sotto "Details"
			if(this.parameters != null && !parameters.isEmpty()){
				// AddParameters fills parameters_row. With no parameters, the section title is
				// hidden instead.
				this.AddParameters();
			}else{
				TextView param_title = (TextView)findViewById(R.id.parameters_title);
				param_title.setVisibility(TextView.GONE);
			}
			
			// Azioni: SMS, CLIPBOARD, FAVORITE, CALENDAR
			this.setSendCommandListener();
			this.setCopyToClipboardListener();
			this.setAddToFavoritesListener();
			this.setAddToCalendarListener();
			
			// Set KeyboardFocus on first Parameter adder
			final LinearLayout ll = (LinearLayout)findViewById(R.id.parameters_row);
			// Focus is requested from a posted Runnable so it runs on a later pass of the UI loop,
			// once the rows just added are attached; child 0 is the first parameter's row.
			if(ll.getChildCount() > 0)
				ll.post(new Runnable() {
					public void run() {
						View view = ll.getChildAt(0);
						view.requestFocus();
					}
				});
	}
			
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		
		// The custom title bar is installed here, so the title view exists only after this call;
		// the title is the command text, and the right-hand bar button is hidden.
		this.setActionBarCustom(R.layout.text_title_bar);
		
		// Set Activity Title
		if (this.selected_command != null){
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(selected_command.text().toString());
		}
	
		TextView btn_caption = (TextView) findViewById(R.id.right_text_titlebar_button);
		btn_caption.setVisibility(View.INVISIBLE);
		
		return true;
	}
	
	/**
	 * Builds the command with the profile's access code. A null result means a parameter is
	 * missing and an error dialog is already showing, so no SMS dialog opens.
	 */
	private void setSendCommandListener(){
		
		findViewById(R.id.send_sms_row).setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override public void onClick(View v) {
					
				final String command = CreateCommandString(selected_profile.getAccess_code());
				if (command != null){
					
					// The confirmation dialog shows the recipient SIM number and the exact text
					// that will be sent.
					final AppCompatDialog dialog = new AppCompatDialog(CommandActivity.this);
					dialog.setContentView(R.layout.send_sms_dialog);
					dialog.setTitle(R.string.send_sms_label);
					((TextView)dialog.findViewById(R.id.recipient_content)).setText(ProfileListActivity.selected_profile.getSim_number());
					((TextView)dialog.findViewById(R.id.command_content)).setText(command);	
					
					View sendButton = dialog.findViewById(R.id.send_sms_confirm_button);
					sendButton.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							
							final SmsManager sms = SmsManager.getDefault();
							// The sent PendingIntent fires the action the onResume receiver
							// listens for, which turns the result code into a toast; no delivery
							// intent is passed.
							Intent sentIntent = new Intent(CommandActivity.this.getString(R.string.sms_sent_confirm));
							PendingIntent sentPI = PendingIntent.getBroadcast(CommandActivity.this, 0, sentIntent, 0);
							sms.sendTextMessage(ProfileListActivity.selected_profile.getSim_number(), null, command, sentPI, null);
							dialog.dismiss();
						}
					});
					
					View cancelButton = dialog.findViewById(R.id.cancel_button);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						
						@Override public void onClick(View v) {
							dialog.dismiss();
						}
					});
							
					// The warning box opens after the confirmation dialog. Any exception while
					// reading the command's warning is swallowed, so a missing warning never
					// blocks sending.
					dialog.show();
					
					// Show message: warn-sender
					try{
						String msg = CommandActivity.this.selected_command.warn().toString();
						if(msg != null && !msg.isEmpty()){
							MBox.show(
									CommandActivity.this, 
									CommandActivity.this.getResources().getString(R.string.send_sms_warning_title), 
									msg, 
									R.drawable.mbox_warn);
						}
					}catch (Throwable ex){
						
					}
				}
			}
		});
	}
	
	/**
	 * Copies the access-coded command. Below API 11 it uses the old text ClipboardManager;
	 * otherwise it sets a plain-text ClipData labelled "SMS command". An alert then shows the
	 * copied text through the clipboard_message format.
	 */
	private void setCopyToClipboardListener(){
		
		findViewById(R.id.clipboard_row).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override public void onClick(View v) {
				
				final String command = CreateCommandString(ProfileListActivity.selected_profile.getAccess_code());
				if (command != null){
					try{
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
						    		CommandActivity.this
						    			.getSystemService(Context.CLIPBOARD_SERVICE);
						    clipboard.setText(command);
						} else {
						    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
						    		CommandActivity.this
						    			.getSystemService(Context.CLIPBOARD_SERVICE);
						    ClipData clip = ClipData.newPlainText("SMS command", command);
						    clipboard.setPrimaryClip(clip);
						}
						AlertDialog.Builder bilder = new AlertDialog.Builder(CommandActivity.this);
						bilder.setTitle(R.string.clipboard_label);
						bilder.setMessage(String.format(CommandActivity.this.getString(R.string.clipboard_message), command));
						bilder.setPositiveButton(android.R.string.ok, null);
						bilder.show();
						
					}catch(Throwable ex){
						
					}
					
				}
			}
		});
	}
	
	/**
	 * Builds the command through the no-argument overload, which passes a null access code. It
	 * opens FavoriteActivity with the command, its label and an image, sliding up over the current
	 * screen.
	 */
	private void setAddToFavoritesListener(){
		
		findViewById(R.id.favorite_row).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				
				final String command = CreateCommandString();
				if (command != null){
					Intent intent = new Intent(CommandActivity.this, FavoriteActivity.class);
					intent.putExtra("favorite_command_key",
							command);
					intent.putExtra("favorite_label_key",
							CommandActivity.this.selected_command.text().toString());
					// Prefers the image stored by a C_ACTIVATIONS picker selection; otherwise uses
					// the command icon.
					intent.putExtra("favorite_image_key",
							(CommandActivity.this.custom_tag_image == null || CommandActivity.this.custom_tag_image.isEmpty()) 
								? CommandActivity.this.selected_command.icon().toString()
								: CommandActivity.this.custom_tag_image);
					CommandActivity.this.startActivity(intent);
					CommandActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
				}
			}
		});
	}
	
	/**
	 * Opens an event editor titled with the command text, starting now and ending one hour later
	 * (60*60*1000 = 3,600,000 ms). No parameter check is done here.
	 */
	private void setAddToCalendarListener(){
		
		findViewById(R.id.calendar_row).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				
				final Calendar beginTime = Calendar.getInstance();
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", beginTime.getTimeInMillis());
				intent.putExtra("allDay", false);
				intent.putExtra("endTime", beginTime.getTimeInMillis() + (60*60*1000));
				intent.putExtra("title", CommandActivity.this.selected_command.text().toString());
				CommandActivity.this.startActivity(intent);
			}
		});
	}
	
	/**
	 * Adds one row per parameter to parameters_row, in parameter order. Picker and datetime rows
	 * carry their "{i}" key as the row tag, which their dialogs read back. A switch row stores its
	 * value immediately. A text row only gets a value once its watcher accepts input.
	 */
	private void AddParameters(){
		
		if (parameters == null) return;
		
		LayoutInflater inflater = LayoutInflater.from(this);
		int index = -1;
		for (final AbsNodeBase p : parameters){
			
			// index starts at -1 and is pre-incremented, so the first parameter gets "{0}"; for
			// example, the third parameter gets "{2}".
			final String key = String.format("{%d}", ++index);
			final String text = p.text().toString();
			final String hint = p.hint().toString();
			
			// ### PARAMETER PICKER/DATETIME
			if (p instanceof ParameterPicker) {
				LinearLayout layout_text = (LinearLayout) inflater
						.inflate(R.layout.parameter_text_row, null);

				// New layout's tag == parameter key
				layout_text.setTag(key);
				TextView textTitle = (TextView) layout_text.findViewById(R.id.text_row_title);
				textTitle.setText(text);
				TextView desc_textview = (TextView) layout_text.findViewById(R.id.text_row_description);
				desc_textview.setText(hint);
				// Da controllare ParameterPicker e ParameterDatetime
				this.setSelectedParameterListener(p, layout_text, key);

				// Add view
				LinearLayout layoutToAddTextRow = (LinearLayout) CommandActivity.this
						.findViewById(R.id.parameters_row);
				layoutToAddTextRow.addView(layout_text);
				
				// Arrow Icon Filter Color
				String app_name = this.getResources().getString(R.string.app_name);
				String gsm_i_do = "GSM-I-do";
				if (app_name.equals(gsm_i_do)){
					ImageView text_arrow = (ImageView) layout_text.findViewById(R.id.text_row_right_arrow);
					text_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
				}
				
			}
			
			else if (p instanceof ParameterDatetime){
				LinearLayout layout_text = (LinearLayout) inflater
						.inflate(R.layout.parameter_text_row, null);

				// New layout's tag == parameter key
				layout_text.setTag(key);
				TextView textTitle = (TextView) layout_text.findViewById(R.id.text_row_title);
				textTitle.setText(text);
				TextView desc_textview = (TextView) layout_text.findViewById(R.id.text_row_description);
				desc_textview.setText(hint);
				// Da controllare ParameterPicker e ParameterDatetime
				this.setSelectedParameterListener(p, layout_text, key);

				// Add view
				LinearLayout layoutToAddTextRow = (LinearLayout) CommandActivity.this
						.findViewById(R.id.parameters_row);
				layoutToAddTextRow.addView(layout_text);
				
				// Arrow Icon Filter Color
				String app_name = this.getResources().getString(R.string.app_name);
				String gsm_i_do = "GSM-I-do";
				if (app_name.equals(gsm_i_do)){
					ImageView text_arrow = (ImageView) layout_text.findViewById(R.id.text_row_right_arrow);
					text_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
				}
				
			}
			
			// ### PARAMETER SWITCH
			else if (p instanceof ParameterSwitch) {
				// Return Value[On/Off]
				final ParameterSwitch parameter = (ParameterSwitch) p;

				{	
					LinearLayout layout_switch = (LinearLayout) inflater
							.inflate(R.layout.parameter_switch_row, null);

                    TextView textTitle = (TextView) layout_switch.findViewById(R.id.switch_row_title);
                    textTitle.setText(text);
					final CompoundButton checkbox = (CompoundButton) layout_switch
							.findViewById(R.id.switch_row_checkbox);
					checkbox.setChecked(parameter.state());
					// The initial state is stored now, so a switch parameter never counts as empty
					// in CreateCommandString.
					this.values.put(
							key,
							((checkbox.isChecked()) ? parameter.valueOn()
									: parameter.valueOff()));

					// Checked listener
					checkbox.setTag(key);
					checkbox
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public final void onCheckedChanged(
										CompoundButton buttonView, boolean isChecked) {
									final String key = (String) buttonView.getTag();
									CommandActivity.this.values.put(key,
											((isChecked) ? parameter.valueOn()
													: parameter.valueOff()));
								}
							});

					// Add view
					LinearLayout layoutToAddCheck = (LinearLayout) CommandActivity.this.findViewById(R.id.parameters_row);
					layoutToAddCheck.addView(layout_switch);
				}
				
			}
			
			// ### PARAMETER TEXT LINEAR LAYOUT ###
			else if (p instanceof ParameterText) {
				// Return Text
				final ParameterText parameter = (ParameterText) p;

				LinearLayout layout;
				{
					layout = (LinearLayout) inflater
							.inflate(R.layout.parameter_edit_text_row, null);

					// The mode chooses the keyboard, any extra filter, the field tag, and whether
					// the watcher validates the text as a phone number.
					final Mode mode = parameter.mode();

					// Parameter's Title [0]
					TextView textTitle = (TextView) layout.findViewById(R.id.edit_text_row_title);
					textTitle.setText(text);
					
					// Parameter's TextField [1]
					EditText textfield_text = (EditText) layout.findViewById(R.id.edit_text_textfield);
					textfield_text.setHint(hint);
					
					boolean check = true;
					List<InputFilter> filters = new ArrayList<InputFilter>();
					// Every mode gets a length cap at maxLength; the watcher separately enforces
					// minLength.
					filters.add(new InputFilter.LengthFilter(parameter.maxLength()));
					
					// Tipologie di tastiere richieste {[generic],[numeric],[uppercase],[phone]}
					if (mode == Mode.generic) {
						// It-generictext
						textfield_text.setRawInputType(CommandActivity.IT_GENERICTEXT);
						check = false;
						
					} else if (mode == Mode.numeric) {
						// Numeric
						textfield_text.setInputType(InputType.TYPE_CLASS_NUMBER);
						check = false;
						
					} else if (mode == Mode.uppercase) {
						// Uppercase-ascii
						filters.add(new InputFilter.AllCaps());
						textfield_text.setRawInputType(CommandActivity.IT_GENERICTEXT);
						check = false;
						
					} else if (mode == Mode.phone_people) {
						// "people{i}" tags let onActivityResult find this field. It looks up
						// result.tag + 1, so a people field is filled only when it directly
						// follows the phone parameter that launched the picker.
						textfield_text.setTag("people" + key);
						check = false;
						
					} else if (mode == Mode.phone_normal || mode == Mode.phone_prefix){
						// Only phone_prefix sets check, which makes the watcher require
						// DBProfile.isValidNumber; phone_normal keeps just the length rule.
						final boolean prefix = (mode == Mode.phone_prefix);
						// Only prefixed numbers are validated as phone numbers
						check = prefix;
						
						// A "phone{i}" tag lets findEditText locate this field for focus and for
						// contact results.
						textfield_text.setTag("phone" + key);
						textfield_text.setInputType(InputType.TYPE_CLASS_PHONE);
						
						if (prefix) {
							// The prefix text is set before the watcher is attached, so it does
							// not enter values until the user edits the field.
							String value = selected_profile.getPrefixOrDefault(this);
							textfield_text.setText(value);
							textfield_text.setSelection(textfield_text.length());
						
							// On focus, the caret is moved to the end in a posted Runnable, so the
							// move is applied after the focus change is handled and typing
							// continues after the prefix.
							textfield_text.setOnFocusChangeListener(new View.OnFocusChangeListener(){
							    @Override
							    public final void onFocusChange(final View v, boolean hasFocus) {
							        if (hasFocus) v.post(new Runnable(){
							            @Override
							            public final void run() {
							                EditText editText = (EditText) v;
							                editText.setSelection(editText.length());
							            }
							        });
							    }
							});
						}
						
						{
							// The contact button carries the parameter index as an Integer tag.
							// The click handler rebuilds "phone{index}" from it, and XPickContact
							// returns it as result.tag.
							View tmp = layout.findViewById(R.id.edit_text_right_image);
							tmp.setTag(index);
							tmp.setVisibility(View.VISIBLE);
							tmp.setOnClickListener(new View.OnClickListener() {
								@Override
								public final void onClick(View v) {
									int tag = (Integer) v.getTag();
									
									// Try to focus on 'phone' EditText corresponding to this button.
									EditText editText = CommandActivity.findEditText("phone", tag, (View) v.getParent());
									if (editText != null) editText.requestFocus();
									
									// Launch picker;
									boolean prefix = (parameter.mode() == Mode.phone_prefix);
									XPickContact.startRequest(CommandActivity.this, prefix, tag);
								}
							});
						}
					} else {
						check = false;
					}
					// Filters are set only after the mode branch, because uppercase mode appends
					// AllCaps to the list.
					textfield_text.setFilters( filters.toArray(new InputFilter[0]) );
					
					// TextChange listener with length and number check
					textfield_text.addTextChangedListener(new ParameterTextWatcher(parameter, key, check));

					// Add view
                    LinearLayout layoutToAddText = (LinearLayout) CommandActivity.this.findViewById(R.id.parameters_row);
			        layoutToAddText.addView(layout);
				}
			}
		}
	}
	
	/**
	 *  ParameterText TextWatcher.
	 */
	private final class ParameterTextWatcher implements TextWatcher {
		
		private final String key;
		/**
		 * When true, text within the length bounds must also pass DBProfile.isValidNumber.
		 */
		private final boolean isp;
		private final int max;
		private final int min;
		
		public ParameterTextWatcher(final ParameterText parameter, final String key, boolean isp) {
			this.key = key;
			this.isp = isp;
			this.min = parameter.minLength();
			this.max = parameter.maxLength();
		}
		
		@Override
		public final void afterTextChanged(Editable s) {
			// The text is trimmed before checking. With min 1 and max 4, " 12 " becomes "12"
			// (length 2) and is stored, while "" removes the key.
			final String input = s.toString().trim();
			final int length = input.length();
			
			if (this.isp) {
				// Removing the key on any failure, rather than keeping the last good value, makes
				// CreateCommandString report the field as empty.
				if (length < this.min || length > this.max) {
					CommandActivity.this.values.remove(key);
					
				} else if (DBProfile.isValidNumber(input)) {
					CommandActivity.this.values.put(this.key, input);
				
				} else {
					CommandActivity.this.values.remove(this.key);
				}
				
			} else {
				if (length < this.min || length > this.max) {
					CommandActivity.this.values.remove(key);
					
				} else {
					CommandActivity.this.values.put(this.key, input);
				}
			}
		}
		@Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override public final void onTextChanged(CharSequence s, int start, int before, int count) { }
	}
	
	/**
	 * Parameters Listeners
	 */
	public final void setSelectedParameterListener(final AbsNodeBase node, final LinearLayout ll, final String key) {
		// Date/time rows get a dialog listener. Picker rows also get the profile's stored tags,
		// loaded only for customizable tags; otherwise null is passed.
		if (node instanceof ParameterDatetime) {
			this.setSelectedParameterDatetimeListener((ParameterDatetime) node, ll);
		}
		if (node instanceof ParameterPicker) {
			final ParameterPicker picker = (ParameterPicker) node;
			final Tag tag = picker.tag();
			ArrayList<DBTag> db_tags = (tag != null && tag.customizable()) ? selected_profile.getTags(tag.uid()) : null;
			this.setSelectedParameterPickerListener(picker, ll, db_tags);
		}
	}
	
	/**
	 * Builds the list dialog once and shows it on each row click. If the picker has a preselected
	 * index, the selection handler runs immediately, so its value and description are filled
	 * without opening the dialog.
	 */
	public final void setSelectedParameterPickerListener(final ParameterPicker picker, final LinearLayout ll, final ArrayList<DBTag> db_tags) {
		
		final Tag tag = (picker != null) ? picker.tag() : null;
		if (tag == null)
			return;
		
		
		DialogOnClick onclick;
		ListAdapter adapter;
		// Customizable or image-bearing tags use TagRowDialogAdapter. Others get a plain list of
		// the tag's count() labels.
		if (tag.customizable() || !tag.image().isNull()){
			final TagRowDialogAdapter tagAdapter = new TagRowDialogAdapter(this, tag, db_tags);
			onclick = new DialogOnClick(ll, tagAdapter, tag, db_tags);
			adapter = tagAdapter;
		} else {
			ArrayList<String> labels = new ArrayList<>();
			for(int i = 0; i < tag.count(); i++)
				labels.add(tag.label().toString(i));
			adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels.toArray(new String[0]));
			onclick = new DialogOnClick(ll, adapter, tag, db_tags);
		}
		
		final AlertDialog.Builder bilder = new AlertDialog.Builder(this);
		// Dialog List Adapter
		bilder.setAdapter(adapter, onclick);
		// Dialog Title
		final String hint = picker.hint().toString();
		bilder.setTitle(hint);
		
		final AlertDialog dialog = bilder.create();
		// Show Dialog
		ll.setOnClickListener(new View.OnClickListener() {
			@Override public final void onClick(View v) { dialog.show(); }
		});
		
		// For example, selectedIndex 2 stores the tag's value at index 2 under the row key and
		// shows adapter item 2 as the description.
		if (picker.selectedIndex() != -1) {
			onclick.onClick(dialog, picker.selectedIndex());
		}
	}
	
	/**
	 * Datetime parameter setter.
	 */
	public final void setSelectedParameterDatetimeListener(final ParameterDatetime parameter, final LinearLayout ll) {
		// Each click inflates a fresh picker layout for the mode; modes other than datetime, date
		// and time do nothing.
		ll.setOnClickListener(new View.OnClickListener() {
			@Override public final void onClick(View v) {
				
				int resourceId;
				switch (parameter.mode()) {
                    case datetime: resourceId = R.layout.picker_datetime; break;
                    case date: resourceId = R.layout.picker_date; break;
                    case time: resourceId = R.layout.picker_time; break;
                    default: return;
				}
				
				View view = LayoutInflater.from(CommandActivity.this).inflate(resourceId, null);
				
				// The row tag holds the parameter key set in AddParameters.
				final String key = (String) ll.getTag();
				
				TimePicker time_picker = (TimePicker) view.findViewById(R.id.time_picker);
				if (time_picker != null) {
					// The time picker follows the system's 12/24-hour setting.
					time_picker.setIs24HourView(DateFormat.is24HourFormat(CommandActivity.this));
				}
				
				// An existing value is parsed back with parameter.parseDate to preset the pickers.
				// Any parse failure is ignored, and the pickers keep their defaults.
				if (CommandActivity.this.values.containsKey(key)) {
					
					try {
						String value = CommandActivity.this.values.get(key);
						Date date = parameter.parseDate(value);
						
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						
						DatePicker date_picker = (DatePicker) view.findViewById(R.id.date_picker);
						if (date_picker != null) {
							date_picker.updateDate(calendar.get(Calendar.YEAR),
		        						calendar.get(Calendar.MONTH),
		        						calendar.get(Calendar.DAY_OF_MONTH));
						}
						
						if (time_picker != null) {
							time_picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
							time_picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
						}
					} catch (Throwable ex) { }
				}
				
				// Show dialog
				AlertDialog.Builder bilder = new AlertDialog.Builder(CommandActivity.this);
				bilder.setTitle(parameter.hint().toString());
				// On OK, a picker missing from the layout leaves its fields at 0; for example,
				// time mode builds year 0, month 0, day 0 with the chosen hour and minute.
				// parameter.format then produces the stored value.
				bilder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						if (dialog instanceof AlertDialog) {
                            
                            AlertDialog dialog_ = (AlertDialog) dialog;
                            
                            DatePicker date_picker = (DatePicker) dialog_.findViewById(R.id.date_picker);
                            int year = 0, month = 0, day = 0;
                            if (date_picker != null) {
                                year = date_picker.getYear();
                                month = date_picker.getMonth();
                                day = date_picker.getDayOfMonth();
                            }
                            
                            TimePicker time_picker = (TimePicker) dialog_.findViewById(R.id.time_picker);
                            int hour = 0, minute = 0;
                            if (time_picker != null) {
                                hour = time_picker.getCurrentHour();
                                minute = time_picker.getCurrentMinute();
                            }
                            
                            GregorianCalendar calendar = new GregorianCalendar(year, month, day, hour, minute);
                            
                            final String value = parameter.format(calendar);
                            final String key = (String) ll.getTag();
                            CommandActivity.this.values.put(key, value);
                            
                            TextView textview = (TextView) ll.findViewById(R.id.text_row_description);
                            if (textview != null) {
                                
                                java.text.DateFormat formatter = null;
                                // The description shows a locale display form: the
                                // SimpleDateFormat default pattern for datetime, the default date
                                // format for date, and the short time format for time.
                                switch (parameter.mode()) {
                                    case datetime: formatter = new SimpleDateFormat(); break;
                                    case date: formatter = java.text.DateFormat.getDateInstance(); break;
                                    case time: formatter = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT); break;
                                }
                                
                                if (formatter != null) {
                                    // The formatter uses the same GregorianCalendar the value was
                                    // built from.
                                    formatter.setCalendar(calendar);
                                    
                                    textview.setText(formatter.format(calendar.getTime()));
                                }
                            }
                        }
					}
				});
				
				final AlertDialog dialog = bilder.create();
				// The picker view is attached to the created dialog before it is shown; the OK
				// handler later finds the pickers through this dialog.
				dialog.setView(view);
				
				dialog.show();
			}
		});
	}
	
	/**
	 * DialogOnClick for dialog
	 * 
	 */
	private final class DialogOnClick implements DialogInterface.OnClickListener {
		
		private final Tag tag;
		private final View layout;
		private final ListAdapter adapter;
		
		/**
		 * Values and images are indexed by list position, matching the adapter order.
		 */
		private final AbsDataArray pvalue;
		private final AbsDataArray pimage;
		
		private final ArrayList<DBTag> db_tags;
		
		public DialogOnClick(final View layout, final ListAdapter adapter, final Tag tag, final ArrayList<DBTag> db_tags) {
			this.tag = tag;
			
			this.layout = layout;
			this.adapter = adapter;
			
			this.pvalue = tag.value();
			// pimage is kept only for customizable tags, so only those can set custom_tag_image.
			this.pimage = (tag != null && tag.customizable()) ? tag.image() : null;
			
			this.db_tags = db_tags;
		}
		
		/**
		 * A negative which comes from a dialog button rather than a list item, and is ignored.
		 */
		@Override public final void onClick(DialogInterface dialog, int which) {
					// No action OnList Cancel-Click
					if (which < 0)
						return;
					
					// Store custom image for 'C_ACTIVATIONS' tags
					if (this.pimage != null && "C_ACTIVATIONS".equals(this.tag.uid())) {
						CommandActivity.this.custom_tag_image = this.pimage.toString(which);
					}

					// For customizable tags, the raw value is matched against the profile's stored
					// tags. If a match has a non-empty name, customMode may replace the value with
					// that name as-is, lowercased or uppercased; other modes keep the raw value.
					String value = this.pvalue.toString(which);
					if (this.tag != null && this.tag.customizable()) {
						DBTag db_tag = CommandActivity.dbtagWithValue(this.db_tags, value);
						if (db_tag != null) {
                            final String name = db_tag.getName();
							if (name != null && !name.isEmpty()) {
                                
                                switch (this.tag.customMode()) {
                                    case customAsValue: value = name; break;
                                    case lowercaseCustomAsValue: value = name.toLowerCase(); break;
                                    case uppercaseCustomAsValue: value = name.toUpperCase(); break;
                                }
                            }
                        }
                    }
					
					// The value is stored under the row's "{i}" tag, and the chosen adapter item's
					// toString becomes the row description.
					String key = (String) this.layout.getTag();
					CommandActivity.this.values.put(key, value);
					
					if (this.adapter != null) {
						Object item = this.adapter.getItem(which);
						if (item != null) {
							TextView desc_textview =
								(TextView) this.layout.findViewById(R.id.text_row_description);
							desc_textview.setText(item.toString());
						}
					}

		}
	}
	
	// ### CREATE COMMAND STRING
	public String CreateCommandString() {
		// Call without accessCode.
		return this.CreateCommandString(null);
	}
	
	/**
	 * Refuses to build the command until every index from 0 to size-1 has a value. The first gap
	 * shows an error dialog and returns null, with a distinct message for phone_prefix fields. The
	 * access code is then applied, placeholders are replaced, and "OUTPUT" becomes the localized
	 * output string.
	 */
	@SuppressLint("NewApi")
	public String CreateCommandString(final String accessCode) {
		
		// Controllo se i parametri sono vuoti
		if (this.parameters != null){
			for (int i = 0; i < this.parameters.size(); ++i){
				// The key format matches the one used in AddParameters.
				final boolean empty = (! CommandActivity.this.values.containsKey(String.format("{%d}", i)));
				if (empty){
					
					final ParameterText parameter = (i < parameters.size() && parameters.get(i) instanceof ParameterText) 
							? (ParameterText) parameters.get(i) 
							: null;
					
					AlertDialog.Builder bilder = new AlertDialog.Builder(CommandActivity.this);
					bilder.setTitle(R.string.error_empty_fields_title);
					if (parameter != null && parameter.mode() == ParameterText.Mode.phone_prefix) {
						bilder.setMessage(R.string.error_prefix_parameters_fields);
					} else {
						bilder.setMessage(R.string.error_empty_parameters_fields);
					}
					bilder.setPositiveButton(android.R.string.ok, null);
					bilder.create().show();
					
					return null;
				}
			}
		}
		// Format Command + COD_ACCESS + OUTPUT
		String resource = this.selected_command.applyAccessCode(accessCode);
		// A null template from applyAccessCode skips substitution, and the method returns null.
		if (resource != null){
			// Command's: Attivazione uscita filare mono-stabile
			if (this.selected_command.text().toString().equals("Attivazione uscita filare mono-stabile") ||
					this.selected_command.text().toString().equals("Monostable wired output activation")) {
				int hours = 0, sec = 0;
				String temp_key_min = "";
				int count_counter = 0, seconds =1;
				
				// Entries are classified by the digit their key contains: "{0}" is substituted
				// directly; "{1}" supplies hours and marks where the total goes; "{2}" is
				// multiplied by 60; "{3}" adds seconds, defaulting to 1. For example, 1, 30 and 5
				// give 3600+1800+5 = 5405.
				for (Map.Entry<String, String> entry : this.values.entrySet()){
					if (entry.getKey().contains("0")){
						String t = entry.getValue();
						if (t == null) t = "";
						String key0 = entry.getKey();
						resource = resource.replace(key0, t);
					}
					else if (entry.getKey().contains("1")){
						temp_key_min = entry.getKey();
						String t = entry.getValue();
						hours = t != null ? Integer.parseInt(t) :  0;
					}
					else if (entry.getKey().contains("2")){
						String t = entry.getValue();
						sec = t != null ? Integer.parseInt(t) :  0;
					}
					else if (entry.getKey().contains("3")){
						String t = entry.getValue();
						seconds = t != null ? Integer.parseInt(t) :  1;
					}
						
					++count_counter;
					
					// The total is written only after the last map entry is visited, because
					// HashMap order is unspecified. The value 24 in "{1}" yields exactly 86400.
					if (count_counter == this.values.size()){
						
						// Total in seconds: <param_1>*3600 + <param_2>*60 + <param_3>
						if (hours == 24){
							sec = hours*3600;
						} else {
							sec = (hours*3600) + (sec*60) + seconds;
						}
						// Write Result
						resource = resource.replace(temp_key_min, String.valueOf(sec));
					}
				}
				
			}
			
			// Command's Attivazione uscita radio mono-stabile
			else if (this.selected_command.text().toString().equals("Attivazione uscita radio mono-stabile") ||
					this.selected_command.text().toString().equals("Monostable wireless output activation")) {
				int ten_min = 0;
				int min = 1;
				String temp_key_min = "";
				int count_counter = 0;
				// "{0}" is substituted directly. The total replaces "{1}": its value times 60 plus
				// the "{2}" value, which defaults to 1. For example, 2 and 15 give 135, while 48
				// yields exactly 2880.
				for (Map.Entry<String, String> entry : this.values.entrySet()){
					if (entry.getKey().contains("0")){
						String t = entry.getValue();
						if (t == null) t = "";
						String key0 = entry.getKey();
						resource = resource.replace(key0, t);
					}
					else if (entry.getKey().contains("1")){
						temp_key_min = entry.getKey();
						String t = entry.getValue();
						ten_min = t != null ? Integer.parseInt(t) :  0;
					}
					else if (entry.getKey().contains("2")){
						String t = entry.getValue();
						min = t != null ? Integer.parseInt(t) :  0;
					}
					
					++count_counter;
					
					if (count_counter == this.values.size()){
						// Total: <param_1>*60 + <param_2>
						if (ten_min == 48){
							ten_min = ten_min*60;
						} else {
							ten_min = min + (ten_min*60);
						}
						// Write Result
						resource = resource.replace(temp_key_min, String.valueOf(ten_min));
					}
				}
			}
			
			// Command's others
			else {
				// Plain substitution: a template "A{0}B" with {0} = "12" becomes "A12B". A null
				// value becomes an empty string.
				for (Map.Entry<String, String> entry : this.values.entrySet()) {
					String t = entry.getValue();
					if (t == null) t = "";
					String key = entry.getKey(); // key: {0}, {1}, ..
					resource = resource.replace(key, t);
				}
			}
		}

		// Write OUTPUT
		return (resource == null) ? null : resource.replace("OUTPUT",
				this.getResources().getString(R.string.output));
	}
	
	/**
	 * Searches the whole content view for a tagged field.
	 */
	private final EditText findEditText(String type, final int index) {
	    return CommandActivity.findEditText(type, index, CommandActivity.this.findViewById(android.R.id.content));
	}
	
	/**
	 * Looks up the tag "type{index}"; for example, ("phone", 3) finds "phone{3}". Returns null
	 * when no view has that tag or the view is not an EditText.
	 */
	private final static EditText findEditText(String type, final int index, final View root) {
	    
	    EditText editText = null;
	    if (root != null) {
	        final View tmp = root.findViewWithTag(String.format("%s{%d}", type, index));
	        if (tmp instanceof EditText) {
	            editText = (EditText) tmp;
	        }
	    }
	    
	    return editText;
	}
    
    /**
     * Linear search for the first non-null entry whose value equals the given one; returns null
     * for null inputs or when nothing matches.
     */
    private final static DBTag dbtagWithValue(final ArrayList<DBTag> tags, final String value) {
	    
	    if (tags == null || value == null) return null;
	    
	    DBTag result = null;
	    
	    for (int i = 0; i < tags.size(); i++) {
	        
	        final DBTag entry = tags.get(i);
	        if (entry != null && (value.equals(entry.getValue()))) {
	            result = entry;
	            break;
	        }
	    }
	    
	    return result;
	}
	
	// Pick contact: handle activity result.
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // XPickContact.endRequest is given the profile's default prefix. result.tag is the
	    // parameter index set on the contact button, so the number goes to "phone{tag}" and the
	    // name to "people{tag+1}".
	    super.onActivityResult(requestCode, resultCode, data);
	    
        final XPickContact.Result result = XPickContact.endRequest(
	            this,
	            requestCode, resultCode, data,
	            this.selected_profile.getPrefixOrDefault(this));
	    
	    if (result != null && !result.isNull()) {
	        
	        if (result.number != null) {
	            final EditText phone = this.findEditText("phone", result.tag);
	            if (phone != null) {
	                phone.setText(result.number);
	            }
	        }
	        
	        if (result.people != null) {
	            final EditText people = this.findEditText("people", result.tag + 1);
	            if (people != null) {
	                people.setText(result.people);
	            }
	        }
	    }
	    
	}
	
	// Registra il receiver per la status delle sms
	@Override public void onResume() {
	    // A new receiver is created on every resume. RESULT_OK shows the success toast, and any
	    // other result code shows the failure toast.
	    super.onResume();
	    
        CommandActivity.this.smsSentReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case android.app.Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(),
                                R.string.sms_sent_successfully_message,
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getBaseContext(),
                                R.string.sms_send_failed_message, 
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
	    
        // Registrazione del broadcastReceiver
        CommandActivity.this.registerReceiver(
                CommandActivity.this.smsSentReceiver,
                new IntentFilter(
                        CommandActivity.this.getString(R.string.sms_sent_confirm)));
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    
	    // The slide-out animation runs after the default back handling.
	    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	// Deregister receiver
	@Override protected void onPause() {
	    super.onPause();
	    
	    // Deregistrazione del broadcastReceiver
        synchronized (this) {
   	         if (CommandActivity.this.smsSentReceiver != null) {
                 CommandActivity.this.unregisterReceiver(CommandActivity.this.smsSentReceiver);
   	         }
         }
	}
	
}
