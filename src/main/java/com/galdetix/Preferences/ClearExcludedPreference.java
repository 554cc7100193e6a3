/*
 * Preference row that asks for confirmation and then empties the stored list of excluded folders.
 */
package com.galdetix.Preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.galdetix.R;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;

public class ClearExcludedPreference extends Preference {
	
	public ClearExcludedPreference(Context context, AttributeSet attrs) {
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
						// The which argument is not checked. Which dialog buttons invoke this
						// listener is decided by Helper.showConfirmDialog.
						Preferences.clearExcludedFolders();
					}
				},
				R.string.msg_clear_ignored);
	}
}
