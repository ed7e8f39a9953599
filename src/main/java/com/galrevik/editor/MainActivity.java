/*
 * Launches NotepadActivity on the system hosts file as plain text when TRootChecker reports a root
 * environment, then finishes so no screen of its own stays behind. Without root it shows a warning
 * dialog and finishes only once that dialog is dismissed.
 */
package com.galrevik.editor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galrevik.editor.common.DialogBox;
import com.galrevik.editor.file.TRootChecker;

import java.io.File;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		TRootChecker rootChecker = TRootChecker.getSingleton();
		if(rootChecker.isRootEnvironment())
		{
			Intent it = new Intent(getBaseContext(), NotepadActivity.class);
			// NotepadActivity takes the file name from this URI's path, so the MIME type is not
			// what selects the file.
			it.setDataAndType(Uri.fromFile(new File("/system/etc/hosts")), "text/plain");
			startActivity(it);
			finish();
		}
		else
		{
			Dialog dialog=DialogBox.createMessageDialog(MainActivity.this, R.string.warning, R.string.editor_host_failed_no_root);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		}
		
	}

}
