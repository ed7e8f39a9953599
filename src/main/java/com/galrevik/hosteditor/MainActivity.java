/*
 * Hands the system hosts file to the notepad editor when root is available, and otherwise only
 * explains why it cannot. On a rooted device it opens /system/etc/hosts as text/plain in
 * NotepadActivity and closes itself; without root it shows a warning dialog.
 */
package com.galrevik.hosteditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galrevik.editor.NotepadActivity;
import com.galrevik.editor.common.DialogBox;
import com.galrevik.editor.file.TRootChecker;

import java.io.File;

public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
        // 检查是否为Root环境
        TRootChecker rootChecker = TRootChecker.getSingleton();
        if(rootChecker.isRootEnvironment())
        {
            Intent it = new Intent(getBaseContext(),NotepadActivity.class);
            it.setDataAndType(Uri.fromFile(new File("/system/etc/hosts")),"text/plain");
            startActivity(it);
            
            finish();
        }
        else
        {
        	Dialog dialog = DialogBox.createMessageDialog(this, R.string.warning, R.string.editor_host_failed_no_root);
        	
        	// Any dismissal finishes the activity, so it never lingers empty.
        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					MainActivity.this.finish();
				}
			});
        	dialog.show();
        }
	}
}
