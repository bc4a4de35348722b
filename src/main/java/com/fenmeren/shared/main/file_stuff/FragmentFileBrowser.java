/*
 * Base Android fragment for a file browser over a Manager held in a shared HandlerData, showing a
 * breadcrumb bar, an item list, a mkdir button and a wait overlay. onCreate finds the HandlerData
 * from the uuid and type arguments. onActivityCreated wires the list, attaches the fragment to the
 * data and paints the manager's cached state. On the first creation for a uuid in FIRST_TIME, it
 * starts a refresh for managers that need no connection. Most user actions start Worker classes
 * through data.startWork, and results come back through onWorkerCompleted, which subclasses
 * extend. Lifecycle callbacks forward start and stop to pulseable managers and ask for a
 * connection on resume.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.R;

import java.net.ConnectException;
import java.util.HashSet;
import java.util.UUID;

public abstract class FragmentFileBrowser extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Argument keys written by the subclasses' newInstance; ARG_TYPE holds a ManagerType ordinal,
	 * read back through ManagerType.values().
	 */
	protected static final String ARG_UUID = "arg_uuid";
	protected static final String ARG_TYPE = "arg_type";

	/**
	 * Static and shared by every instance: subclasses add a uuid when they build a fragment, and
	 * onActivityCreated removes it, so the initial refresh runs once per add.
	 */
	protected static final HashSet<UUID> FIRST_TIME = new HashSet<UUID>();

	protected LayoutInflater li;

	/**
	 * Null when no Handler is open for the uuid; isDataValid guards every use of it and of
	 * data.manager.
	 */
	protected HandlerData data;

	protected UUID uuid;
	protected ManagerType type;

	protected HorizontalScrollView scroll;
	protected LinearLayout bread;

	protected ImageButton mkdir;
	protected ViewGroup wait;

	protected UI_ItemAdapter wrap;
	protected ListView list;
	protected TextView none;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if((args != null)) {

			try {

				// A malformed UUID string or an out-of-range ordinal throws here; the exception is
				// swallowed and the field stays null.
				if(args.containsKey(ARG_UUID))
					uuid = UUID.fromString(args.getString(ARG_UUID));

				if(args.containsKey(ARG_TYPE))
					type = ManagerType.values()[args.getInt(ARG_TYPE)];

			} catch (Throwable ign) {}

		}

		data = Handler.getHandlerData(uuid, type);

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// onCreateView is final, so every subclass uses this layout; the adapter is created here
		// so it exists before onActivityCreated sets it on the list.
		View view = inflater.inflate(R.layout.fragment_file_browser, container, false);

		scroll = (HorizontalScrollView)view.findViewById(R.id.fm_scroll);

		bread = (LinearLayout)view.findViewById(R.id.fm_bread);

		mkdir = (ImageButton)view.findViewById(R.id.fm_mkdir);

		wait = (ViewGroup)view.findViewById(R.id.fm_wait);

		list = (ListView)view.findViewById(R.id.fm_list);

		none = (TextView)view.findViewById(R.id.fm_none);

		wrap = new UI_ItemAdapter(getActivity());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// li must be set before setBrowserUI below, because the breadcrumb helpers inflate through
		// it.
		li = LayoutInflater.from(getActivity());

		if(list != null) {

			list.setAdapter(wrap);

			list.setEmptyView(none);

			list.setOnItemClickListener(this);

		}

		if(isDataValid()) {

			// After attaching, the view is rebuilt from the manager's current path and cached
			// listing, and the wait overlay is shown again if a worker is still running.
			data.attachFragment(this);

			setBrowserUI(data.manager);

			if(data.isWorking())
				setWorkingUI(true);

		}

		// remove runs first because of the short circuit, so the flag is used up even when the
		// data is not valid.
		if(FIRST_TIME.remove(uuid) && isDataValid()) {

			// Managers that need a connection are handled in onResume instead.
			if(!data.manager.requireConnection()) // This could be a local Manager that doesn't need account initialization
				data.startWork(WorkerNavigationRefresh.class);

		}

	}

	@Override
	public final void onStart() {

		super.onStart();

		// Pulsing is forwarded only while the manager is connecting; onStop sends the matching
		// stop before super.onStop.
		if(isDataValid() && data.manager.isConnecting() && (data.manager instanceof IPulseable))
			((IPulseable)data.manager).onStart_pulse();

	}

	@Override
	public final void onResume() {

		super.onResume();

		// A connection-based manager that is not connected keeps the UI disabled. If nothing is
		// already connecting or running, the account chooser is shown. When it cannot be shown
		// (invalid data or a null account list), a connect worker starts with no account argument.
		if(isDataValid() && data.manager.requireConnection()) {

			if(!data.manager.isConnected()) {

				setEnabledUI(false);

				if(!data.manager.isConnecting() && !data.isWorking() && !showAccountChooser())
					data.startWork(WorkerNavigationConnect.class);

			}

		}

	}

	@Override
	public final void onStop() {

		if(isDataValid() && data.manager.isConnecting() && (data.manager instanceof IPulseable))
			((IPulseable)data.manager).onStop_pulse();

		super.onStop();

	}

	/**
	 * Returns true when back is consumed: always while a worker runs, or the result of startWork
	 * when above the chroot root. At the chroot root, or with invalid data, it returns false so
	 * the caller handles back.
	 */
	public final boolean onBackPressed() {

		if(isDataValid()) {

			if(data.isWorking())
				return true;

			if(!data.manager.isChRoot())
				return data.startWork(WorkerNavigationLeave.class);

		}

		return false;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if(isDataValid() && (view != null)) {

			// Only rows tagged with an Item that is a path enter a folder here; file taps are left
			// to the subclasses, which call this first.
			if(view.getTag() instanceof Item) {

				Item item = (Item)view.getTag();

				if(item.isPath())
					data.startWork(WorkerNavigationEnter.class, item.name);

			}

		}

	}

	@Override
	public final void onClick(View view) {

		// Breadcrumb TextViews carry a Path tag from addBreadcrumbPath: tapping the crumb of the
		// current path refreshes it, and any other crumb jumps to its path.
		if(view instanceof TextView) {

			Object tag = view.getTag();

			if(tag instanceof Path) {

				Path tok = (Path)tag;

				if(isDataValid()) {

					if(data.manager.path.equals(tok))
						data.startWork(WorkerNavigationRefresh.class);
					else
						data.startWork(WorkerNavigationGoto.class, tok);

				}

			}

		}

		if(view == mkdir) {

			View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.ibox, null);

			final TextView value = (TextView)dialogView.findViewById(R.id.value);
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {

					if(value != null) {

						// The typed name is passed as is, so an empty string also reaches the
						// mkdir worker.
						String dirname = value.getText().toString();

						if(isDataValid())
							data.startWork(WorkerNavigationMkdir.class, dirname);

					}

				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setTitle(R.string.fman_mkdir_title);
			builder.setView(dialogView);
			builder.show();

		}

	}

	/**
	 * Returns true when the result has been handled. It checks, in order: a missing activity; a
	 * ConnectException from a connect worker, whose message box needs a known type; a successful
	 * mkdir, which selects the last row; and any other failure, shown with the worker's simple
	 * class name. Other successes return false so subclasses can act on them.
	 */
	protected boolean onWorkerCompleted(Worker worker, Throwable throwable) {

		FragmentActivity activity = getActivity();
		if(activity == null)
			return true; // Pretend that the exception has been handled

		if((worker instanceof WorkerNavigationConnect) && throwable instanceof ConnectException) {

			if(type != null)
				MBox.show(activity, R.string.ail_connect_err_t, R.string.ail_connect_err_m, type.getIconResource());

			return true;

		}

		if((worker instanceof WorkerNavigationMkdir) && (throwable == null)) {

			list.setSelection(wrap.getCount() - 1);

			return true;

		}

		if(throwable != null) {

			MBox.show(activity, worker.getClass().getSimpleName(), throwable.toString());

			return true;

		}

		return false;

	}

	public final void processTabReselect() {

		// Acts only for connection-based managers that are idle: when connected it asks to
		// disconnect, otherwise it shows the account chooser.
		if(isDataValid() && data.manager.requireConnection() && !data.manager.isConnecting() && !data.isWorking()) {

			if(data.manager.isConnected()) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {

						// On yes, it disconnects, empties the list, resets the breadcrumb to the
						// root crumb and disables the UI; an exception skips the remaining steps
						// silently.
						try {

							data.manager.disconnect();

							wrap.clear();
							wrap.notifyDataSetChanged();

							clearBreadcrumb();

							setEnabledUI(false);

						} catch (Throwable ign) {}

					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.ail_disconnect_message);
				builder.setTitle(R.string.ail_disconnect_title);
				builder.setIcon(type.getIconResource());
				builder.setNegativeButton(R.string.button_no, null);
				builder.setPositiveButton(R.string.button_yes, listener);
				builder.show();

			} else
				showAccountChooser();

		}

	}

	public final void setEnabledUI(boolean enabled) {

		DeepEnabled.setEnabled(getView(), enabled);

	}

	protected final void setWorkingUI(boolean working) {

		// The guard skips UI updates when the fragment is not added or is being removed; while
		// working, the overlay is shown and the controls are disabled.
		if(isAdded() && !isRemoving()) {

			wait.setVisibility(working ? View.VISIBLE : View.GONE);

			setEnabledUI(!working);

		}

	}

	protected final void setBrowserUI(Manager manager) {

		if(manager != null) {

			setFoldersUI(manager);

			setListingUI(manager.getCachedListing());

		}

	}

	private final void setListingUI(Items items) {

		// A null listing leaves the shown list unchanged.
		if(items != null) {

			if(isAdded() && !isRemoving()) {

				wrap.clear();
				for(Item item : items)
					wrap.add(item);

				wrap.notifyDataSetChanged();

			}

		}

	}

	private final void setFoldersUI(Manager manager) {

		Path path = (manager == null) ? null : manager.getCurrentPath();

		if(path != null) {

			if(isAdded() && !isRemoving()) {

				String[] folders = path.getLevels();

				// Slot 0 stays null and comes before the real levels, for example levels a and b
				// give [null, a, b]. If every level is inside the chroot, the crumbs read <root> /
				// a / b; if the chroot starts at a, they read <root> / b.
				String[] levels = new String[folders.length + 1];
				if(folders.length > 0)
					System.arraycopy(folders, 0, levels, 1, folders.length);

				Path tok = new Path();

				bread.removeAllViews();

				int index = 0;
				for(String level : levels) {

					tok.addLevel(level);

					// Only levels for which isPathInsideChRoot returns true get a crumb. index
					// counts shown crumbs only, so the first shown crumb is labelled "<root>" and
					// has no slash before it.
					if(manager.isPathInsideChRoot(tok)) { // Dont show the part of the current path before the actual chroot

						if(index > 0) addBreadcrumbSlash();

						addBreadcrumbPath(index++, tok);

					}

				}

				lastBreadcrumbBold();

				// After the next layout pass the bar is scrolled to its right end so the current
				// folder stays visible; the listener removes itself, so it runs once, and scrollTo
				// is the fallback when fullScroll returns false.
				scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						if(!scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT))
							scroll.scrollTo(scroll.getWidth(), 0);

					}

				});

			}

		}

	}

	private final void addBreadcrumbSlash() {

		bread.addView(li.inflate(R.layout.fragment_file_browser_breadslash, bread, false));

	}

	private final void addBreadcrumbPath(int index, Path tok) {

		if(tok == null) tok = new Path();

		TextView txt = (TextView)li.inflate(R.layout.fragment_file_browser_breadcrumb, bread, false);

		txt.setPaintFlags(txt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		txt.setText((index <= 0) ? "<root>" : tok.getLastLevel());
		txt.setOnClickListener(this);
		// tok keeps changing on later loop steps, so each crumb stores its own copy.
		txt.setTag(new Path(tok));

		bread.addView(txt);

	}

	private final void lastBreadcrumbBold() {

		// The last child is always a crumb, because a slash is only added before a crumb; with no
		// children getChildAt returns null, which the check skips.
		TextView txt = (TextView)bread.getChildAt(bread.getChildCount() - 1);
		if(txt != null) {
			txt.setTypeface(null, Typeface.BOLD); // last index is current location
		}

	}

	private final void clearBreadcrumb() {

		bread.removeAllViews();

		addBreadcrumbPath(0, null); // always show root

		lastBreadcrumbBold();

	}

	protected final boolean isDataValid() {

		return (data != null) && (data.manager != null);

	}

	/**
	 * Returns false when the data is invalid or the manager lists no accounts (null), leaving
	 * onResume to start a connection. Otherwise it shows a single-choice dialog with the last-used
	 * account preselected, or row 0 if none matches, and returns true.
	 */
	private final boolean showAccountChooser() {

		if(!isDataValid()) return false;

		final String last = data.manager.lastAccount(getActivity());

		final String[] accounts = data.manager.listAccounts(getActivity());

		if(accounts == null) return false;

		int selected = 0;

		// Example: with 2 accounts, choices has 3 entries and index 2 is the new-account entry. Null
		// accounts leave their entry null.
		String[] choices = new String[accounts.length + 1]; // extra element for "New Account" string

		// new account option
		choices[choices.length - 1] = getString(R.string.ail_dialog_account_new);

		// existing accounts
		for(int i = 0; i < accounts.length; i++) {

			if(accounts[i] != null) {

				if(accounts[i].equals(last))
					selected = i;

				choices[i] = ManagerWithConnection.accountKey(accounts[i]);

			}

		}

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {

				// The choice listener is null, so the checked row is only read here when a button
				// is pressed.
				int item = (dialog instanceof AlertDialog) ? ((AlertDialog)dialog).getListView().getCheckedItemPosition() : -1;

				if(which == DialogInterface.BUTTON_NEUTRAL) {

					// Delete ignores the new-account row, because its index equals
					// accounts.length.
					if(isDataValid() && (item >= 0) && (item < accounts.length))
						data.manager.deleteAccount(getActivity(), accounts[item]);

					return;

				}

				// Negative button does not reach here.

				if((which == AlertDialog.BUTTON_POSITIVE) && isDataValid()) {

					// OK on the new-account row passes a null account to the connect worker.
					String account = ((item >= 0) && (item < accounts.length)) ? accounts[item] : null;

					data.startWork(WorkerNavigationConnect.class, account);

				}

			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.ail_dialog_account);
		builder.setIcon(type.getIconResource());
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNeutralButton(R.string.option_delete, listener);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setSingleChoiceItems(choices, selected, null);
		builder.show();

		return true;

	}

}
