/*
 * Preference row that shares the error dump file by email through a chooser. The row is usable
 * only when the dump file exists.
 */
package com.galdetix.Preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.galdetix.Utils.Helper;

import java.io.File;

public class SendPrefFilePreference extends Preference {
	
	public SendPrefFilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        File dump = Helper.getDumpFile();
        // The enabled state is set only once, at construction, so a dump written later does not
        // enable the row until the preference is rebuilt.
        setEnabled(dump != null && dump.exists());
    }


	@Override
	protected void onClick() {
		File dumpFile = Helper.getDumpFile();
		
		// The file is checked again at click time, since it may have been removed after
		// construction.
		if (dumpFile != null && dumpFile.exists()) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// The new-task flag lets startActivity run from a non-activity context; the grant flag
			// covers reading the attached stream.
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "dev@mail.example" });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Error dump");
			sendIntent.putExtra(Intent.EXTRA_TEXT, " [Please describe your problem]");
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dumpFile.getAbsolutePath())); 
			sendIntent.setType("text/plain");
			getContext().startActivity(Intent.createChooser(sendIntent, "Send dump file to:"));
		}
	}
}
