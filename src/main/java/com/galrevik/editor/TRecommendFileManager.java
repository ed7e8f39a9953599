package com.galrevik.editor;

import android.app.Activity;

import com.galrevik.editor.common.DialogBox;

/** Recommends the file manager for the files that the editor doesn't open. */
public class TRecommendFileManager {

    public static void recommend(Activity activity) {
        DialogBox.createMessageDialog(activity, R.string.recommend_file_manager_title,
                R.string.recommend_file_manager_msg).show();
    }
}
