/*
 * Shows the information screen. The change log title gets the installed version name, a website
 * entry opens the website URL resource, and a brochure entry appears only for one app name. The
 * title bar is reduced by hiding its four buttons. A receiver registered in onResume and
 * unregistered in onPause reports the results of sms_sent_confirm broadcasts as toasts.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;

public final class InfoActivity extends AbsActivity {
	
	private BroadcastReceiver smsSentReceiver;
	private LinearLayout brochureLayout;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		// Defines change log title
		TextView txtView = (TextView) findViewById(R.id.change_log_title);
		if (txtView != null) {
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				// The title's own text is used as the format pattern, so a placeholder in it is
				// replaced by versionName; any failure leaves the text unchanged.
				txtView.setText(String.format(txtView.getText().toString(), info.versionName));
			} catch (Throwable t) { }
		}
		
		this.setOpenBrowserListener();
		this.setOpenBrochureListener();
	}
	
	// Defines what to do when Activity's ActionBar is initiating
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		setActionBarCustom(R.layout.image_title_bar);
		
		findViewById(R.id.right_text_button).setVisibility(View.GONE);
		findViewById(R.id.menu_button).setVisibility(View.GONE);
		findViewById(R.id.info_button).setVisibility(View.GONE);
		findViewById(R.id.plus_button).setVisibility(View.GONE);
		
		return true;
	}
	
	private final void setOpenBrowserListener() {
		findViewById(R.id.website).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL comes from a string resource, and ACTION_VIEW lets the system choose the
				// app that opens it.
				Uri url = Uri.parse(getString(R.string.website_url));
				Intent intent = new Intent(Intent.ACTION_VIEW, url);
				InfoActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter , R.anim.activity_open_exit);
			}
		});
	}
	
	private final void setOpenBrochureListener() {
		final String appName = getString(R.string.app_name);
		this.brochureLayout = (LinearLayout) findViewById(R.id.brochure);
		// The name comparison ignores case. For any other app name the brochure entry is hidden
		// instead of getting a click listener.
		if (appName.equalsIgnoreCase("FenmerenGSM")) {
			brochureLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.brochure_url)));
					startActivity(i);
				}
			});
		} else {
			this.brochureLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		smsSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only RESULT_OK counts as success; every other result code shows the failure
				// toast.
				switch (getResultCode()) {
				case Activity.RESULT_OK:{
					Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT).show();
				} break;
				
				default: {
					Toast.makeText(getBaseContext(), R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
				} break;
				}
			}
		};
		registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));
	}
	
	@Override
	protected final void onPause() {
		super.onPause();
		synchronized (this) {
			if (smsSentReceiver != null) {
				unregisterReceiver(smsSentReceiver);
			}
		}
	}
}
