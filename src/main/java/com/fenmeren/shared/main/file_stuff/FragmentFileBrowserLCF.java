/*
 * File browser for configuration files, whose behaviour depends on a nullable Boolean mode
 * argument. FALSE keeps mkdir, and a configuration file opens the input activity with false once
 * connected. TRUE opens it with true. null asks to delete the tapped file, or a long-pressed
 * folder. The input activity's result, handled in onActivityResult, starts a settings load or save
 * worker with the returned filename, password and selection. Settings workers refresh the options
 * menu when they complete, and a successful load or save closes the host activity with RESULT_OK.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.fenmeren.shared.R;

import java.util.UUID;

public final class FragmentFileBrowserLCF extends FragmentFileBrowser {

	/**
	 * A null uuid or type makes the argument calls throw; the catch then returns null.
	 */
	public static final FragmentFileBrowserLCF newInstance(UUID uuid, ManagerType type, Boolean mode) {

		try {

			if(uuid != null)
				FIRST_TIME.add(uuid);

			FragmentFileBrowserLCF instance = new FragmentFileBrowserLCF();

			Bundle args = new Bundle();
			args.putInt(ARG_TYPE, type.ordinal());
			args.putString(ARG_UUID, uuid.toString());
			// With no mode the key is absent, so onCreate leaves mode null, which is delete mode.
			if(mode != null) args.putBoolean(ARG_MODE, mode);

			instance.setArguments(args);

			return instance;

		} catch (Throwable ign) {}

		return null;

	}

	private static final String ARG_MODE = "arg_mode";

	private Boolean mode;

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if((args != null)) {

			try {

				if(args.containsKey(ARG_MODE))
					mode = args.getBoolean(ARG_MODE);

			} catch (Throwable ign) {}

		}

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Long presses are only wired in delete mode.
		if((list != null) && (mode == null)) list.setOnItemLongClickListener(this);

		if(mkdir != null) {

			// Identity comparison works because Boolean autoboxing uses the shared Boolean.TRUE
			// and Boolean.FALSE instances.
			if(mode == Boolean.FALSE)
				mkdir.setOnClickListener(this);
			else
				mkdir.setVisibility(View.GONE);

		}

	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// LOAD_SETTINGS starts a load worker and SAVE_SETTINGS a save worker. The returned filename is given the
		// configuration extension first.
		if((requestCode == ActivityFileBrowser.LOAD_SETTINGS) || (requestCode == ActivityFileBrowser.SAVE_SETTINGS)) {

			// A cancelled result or a missing Intent starts nothing.
			if((resultCode == Activity.RESULT_OK) && (data != null)) {

				String filename = FenmerenConfigurationFile.withExtension(data.getStringExtra("ret_filename"));
				String password = data.getStringExtra("ret_password");
				String selected = data.getStringExtra("ret_selected");

				// this.data is the fragment's HandlerData, which the Intent parameter named data
				// hides.
				if(isDataValid())
					this.data.startWork((requestCode == ActivityFileBrowser.LOAD_SETTINGS) ? WorkerSettingsLoad.class : WorkerSettingsSave.class, filename, password, selected);

			}

		}

	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The base class handles folder taps first; only files are handled below.
		super.onItemClick(parent, view, position, id);

		if(isDataValid() && (view != null)) {

			if(view.getTag() instanceof Item) {

				Item item = (Item)view.getTag();

				if(item.isFile()) {

					Handler handler = Handler.getHandler(uuid);
					// Taps are ignored while any HandlerData of this uuid is loading or saving; a
					// missing Handler does not block them.
					if((handler == null) || !handler.isLoadingOrSaving()) {

						if(mode == Boolean.FALSE) {

							if(FenmerenConfigurationFile.hasExtension(item.name)) {

								if(this.data.manager.isConnected()) {

									ActivityInputLCF.launchActivity(this, false, item.name);

								}

							}

						} else if(mode == Boolean.TRUE) {

							// Tap-to-load

							if(!FenmerenConfigurationFile.hasExtension(item.name))
								MBox.show(getActivity(), R.string.option_load, R.string.ail_open_err_type, R.drawable.mbox_warn);
							else
								ActivityInputLCF.launchActivity(this, true, item.name);

						} else if(mode == null) {

							// Tap-to-delete

							if(!FenmerenConfigurationFile.hasExtension(item.name))
								MBox.show(getActivity(), R.string.option_canc, R.string.ail_open_err_type, R.drawable.mbox_warn);
							else
								confirmDeleteDialog(item.name);

						}

					}

				}

			}

		}

	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		if((mode == null) && isDataValid() && (view != null)) {

			if(view.getTag() instanceof Item) {

				Item item = (Item)view.getTag();

				if(item.isPath()) {

					// The trailing slash is added to the folder name before it goes to the delete
					// worker.
					confirmDeleteDialog(item.name + '/');

					return true;

				}

			}

		}

		return false;

	}

	@Override
	protected final boolean onWorkerCompleted(Worker worker, Throwable throwable) {

		FragmentActivity activity = getActivity();
		if(activity == null)
			return true; // Pretend that the exception has been handled

		if(worker instanceof WorkerSettings) {

			try {

				activity.supportInvalidateOptionsMenu();

			} catch (Throwable ign) {}

		}

		if((worker instanceof WorkerSettingsLoad) && throwable instanceof WrongPasswordException) {

			MBox.show(activity, R.string.ail_open_err_pass_t, R.string.ail_open_err_pass_m, R.drawable.mbox_warn);

			return true;

		}

		if(super.onWorkerCompleted(worker, throwable))
			return true;

		if((worker instanceof WorkerSettingsLoad) || (worker instanceof WorkerSettingsSave)) {

			activity.setResult(Activity.RESULT_OK);
			activity.finish();

			return true;

		}

		return false;

	}

	private void confirmDeleteDialog(final String itemName) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.save_changes_warning_title);
		builder.setMessage(R.string.ail_canc_mex);
		builder.setIcon(R.drawable.mbox_warn);
		builder.setNegativeButton(R.string.button_no, null);
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Deletion sends the name with empty password and selection arguments.
				data.startWork(WorkerSettingsCanc.class, itemName, "", "");

			}
		});
		builder.show();

	}

}
