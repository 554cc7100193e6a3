/*
 * Preference row that asks for confirmation and then clears all stored settings through
 * Preferences.clearPreferences.
 */
package com.galdetix.Preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.galdetix.R;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;

public class ClearPrefsPreference extends Preference {
	
	public ClearPrefsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/* (non-Javadoc)
	 * @see android.preference.Preference#onClick()
	 */
	@Override
	protected void onClick() {
		Helper.showConfirmDialog(
				getContext(),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The which argument is not checked. Which buttons reach this listener is
						// decided by Helper.showConfirmDialog.
						Preferences.clearPreferences();
					}
				},
				R.string.msg_clear_preferences);
	}
}
