package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Picks a phone number from the contacts. The request code carries the caller's tag and whether
 * the number must be given with its international prefix.
 */
public final class XPickContact {

	/** Request codes are REQUEST_BASE | [PREFIXED] | tag: 0x4000 to 0x7FFF, clear of the app's other codes. */
	private static final int REQUEST_BASE = 0x4000;
	private static final int PREFIXED = 0x2000;
	private static final int TAG_MASK = 0x1FFF;

	/**
	 * What the user picked; any field may be null.
	 */
	public static final class Result {
		public final String number;
		public final String people;
		public final int tag;

		Result(String number, String people, int tag) {
			this.number = number;
			this.people = people;
			this.tag = tag;
		}

		public boolean isNull() {
			return number == null && people == null;
		}
	}

	private XPickContact() {}

	public static void startRequest(Activity activity, boolean prefix, int tag) {
		final Intent intent = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
		activity.startActivityForResult(intent, REQUEST_BASE | (prefix ? PREFIXED : 0) | (tag & TAG_MASK));
	}

	public static boolean isContactOrPrefixed(int requestCode) {
		return (requestCode & ~(PREFIXED | TAG_MASK)) == REQUEST_BASE;
	}

	/**
	 * @param prefix the international prefix, e.g. "+39", given to numbers written without one
	 *               when the request asked for it.
	 * @return null for other requests, a cancelled pick or no data.
	 */
	public static Result endRequest(Activity activity, int requestCode, int resultCode, Intent data, String prefix) {
		if (!isContactOrPrefixed(requestCode) || resultCode != Activity.RESULT_OK || data == null) return null;
		final Uri uri = data.getData();
		if (uri == null) return null;

		String number = null, people = null;
		final Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					number = cursor.getString(0);
					people = cursor.getString(1);
				}
			} finally {
				cursor.close();
			}
		}
		if (number != null && (requestCode & PREFIXED) != 0) number = international(number, prefix);
		return new Result(number, people, requestCode & TAG_MASK);
	}

	/**
	 * "333 1234567" with "+39" gives "+393331234567"; a number that already has a prefix keeps it.
	 * A number that cannot be read is given back as it is.
	 */
	private static String international(String number, String prefix) {
		try {
			final PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
			final String region = (prefix == null) ? null
					: pnu.getRegionCodeForCountryCode(Integer.parseInt(prefix.replace("+", "").trim()));
			return pnu.format(pnu.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (Throwable t) {
			return number;
		}
	}
}
