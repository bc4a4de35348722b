package com.fenmeren.shared.main.file_stuff;

import android.content.Intent;

/**
 * A {@link Manager} that follows the life cycle of the browser showing it.
 */
interface IPulseable {

	void onStart_pulse();

	void onStop_pulse();

	void onActivityResult_pulse(int requestCode, int resultCode, Intent data);
}
