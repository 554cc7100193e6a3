/*
 * Preference row that asks for confirmation and then clears the app's cache through
 * Helper.clearCache.
 */
package com.galdetix.Preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.galdetix.R;
import com.galdetix.Utils.Helper;

public class ClearCachePreference extends Preference {
	
	public ClearCachePreference(Context context, AttributeSet attrs) {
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
						// The which argument is not checked. Which dialog buttons call this
						// listener is decided inside Helper.showConfirmDialog.
						Helper.clearCache(getContext());
					}
				},
				R.string.msg_clear_cache);
	}
}
