/*
 * Opens the text file named by the launching intent's URI path, loads it through NotepadReader on
 * background AsyncTasks, and shows it in a NoteTextView inside a ScrollView. When a touch gesture
 * ends and scrolling settles at the top or bottom, the handler calls handleStop, which pages the
 * reader and sets mScrollState; the draw listener then uses that state to restore the scroll
 * position and reset it. Editing swaps the text view for an EditText under an action mode. If the
 * file is not writable, tryRemount goes through root checks first, and mRemountSucceed makes the
 * later save or cancel path call TRemount with false.
 */
package com.galrevik.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galrevik.editor.common.BaseActivity;
import com.galrevik.editor.common.MediaStoreUpdater;
import com.galrevik.editor.common.SpConfig;
import com.galrevik.editor.common.Utils;
import com.galrevik.editor.common.ViewUtils;
import com.galrevik.editor.file.TFile;
import com.galrevik.editor.file.TFileFactory;
import com.galrevik.editor.file.TRemount;
import com.galrevik.editor.file.TRootChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotepadActivity extends BaseActivity {
	private final static String TAG= NotepadActivity.class.getSimpleName();
    private NotepadReader mReader;
    private Context mContext;
    private NoteTextView mTextView;
    private EditText mEditText;
    private String mFileName;
    /**
     * Scroll Y seen by the previous handler poll; two equal readings in a row count as scrolling
     * having stopped.
     */
    private int lastY=0;
	/**
	 * Used only as the Message what value for the scroll-stop polling, compared for equality in
	 * the handler.
	 */
	private int touchEventId=-9983761;
	private Menu mMenu;
	private TFile mFile;
	private ScrollView mScrollView;
	/**
	 * Counts pages whose drawn height has been recorded, starting at 1. With 3 pages: the first
	 * draw records page 0 and appends page 1 (count 2), the next records page 1 and appends page 2
	 * (count 3), the next records page 2 and appends nothing (count 4), and later draws do
	 * nothing.
	 */
	private int mInitPageCount=1;
	
	private static final int SCROLL_NORMAL=0X0;//默认
	private static final int SCROLL_UP=0X1;//手机操作向上滑动
	private static final int SCROLL_DOWN=0X2;//对应手机操作向下滑动
	/**
	 * Set by handleStop in the background after a page change and reset to SCROLL_NORMAL in
	 * onDrawEnd; the handler only polls while it is SCROLL_NORMAL, so one page change finishes
	 * before another starts.
	 */
	private int mScrollState = SCROLL_NORMAL;
	private int mOffHeight;
	
	private ActionMode mMode;
    /**
     * When false, onDestroyActionMode skips cancelEditState; setActionEditMode(false) clears it
     * before finishing the mode itself.
     */
    private boolean mIsNotifySelected=true;
    private NoteTextView.OnDrawListener mOnDrawListener;
    
    //ENCODE_TYPE list
    private static final String[] ENCODE_TYPE={"UTF-8","GBK","Unicode","UTF-16BE"};
    
    /**
     *  whether the user allowed remounting a read-only partition for writing
     */
    private boolean mUserAllowRemount = false;
    /**
     * Set from the remountToWrite callback result and cleared once a save or cancel path has
     * called TRemount with false.
     */
    private boolean mRemountSucceed = false;
    
	/**
	 * Runs the page change off the UI thread and redraws the text afterwards on the UI thread.
	 */
	private void handleStop(Object view) {
	    final ScrollView scroller = (ScrollView)view;
	    new AsyncTask<Object,Void,Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				if(mReader!=null) {
					// At the top of the scroll range the reader is asked for pageDown.
					if(scroller.getScrollY()<=0) {
						if(mReader.pageDown()) {
							mScrollState = SCROLL_DOWN;
						}
					} else
					if(mScrollView.getChildAt(0).getMeasuredHeight() <= scroller.getHeight()+scroller.getScrollY()) {
						if(mReader.pageUp()) {
							mScrollState = SCROLL_UP;
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Redraws even when neither page call reported a change.
				updateText();
			}
		}.execute();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        mContext=this;
        Uri uri = getIntent().getData();
        // Without a URI there is no file to open, so the activity closes straight away.
        if(uri==null)
        {
        	showToast(R.string.no_write_permissions);
            finish();
        }
        else
        {
        	mFileName = uri.getPath();
			initView();
			asyncLoadData();
        }
    }

    private void updateActionBar(){
    	ActionBar actionBar=getSupportActionBar();
        actionBar.setTitle(Utils.getFileNameFromPath(mFileName));
    }
    /**
     * Shows the progress bar, then builds the reader and TFile in the background. The result is -1
     * when the name is null or empty, the file is missing or unreadable, or loading throws
     * NullPointerException; in that case the reader is closed and nulled, which turns off the
     * touch paging, the draw callbacks and the menu items. On failure the dialog offers a retry
     * that calls this method again, or finishes the activity.
     */
    private void asyncLoadData() {
        onLoadListViewDataStart();
        new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                int ret = 0;
                mReader = new NotepadReader(mContext);
                mFile = TFileFactory.newFile(mContext,mFileName);
	        	if(mFileName==null || mFileName.equals("") || !mFile.exists() || !mFile.canRead()) {
	        		ret=-1;
	        	} else {
	                try {
	                	mReader.onLoad(mFileName);
	                	mReader.pageInit(0L);
	                } catch (NullPointerException  e) {
	                    e.printStackTrace();
	                    ret = -1;
	                }
	        	}
                if(-1 == ret) {
                    mReader.close();
                    mReader = null;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {
                onLoadListViewDataFinish();
                if (-1==result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NotepadActivity.this);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.file_open_failed);
                    builder.setPositiveButton(R.string.btn_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    asyncLoadData();
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.negative_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }
                    );
                    Dialog d = builder.create();
                    d.show();
                } else {
                	updateActionBar();
                	onLoadText();
                }
                // Runs after success and failure alike; the menu may still be null here, which
                // updateActionMenu tolerates.
                updateActionMenu(mMenu);
            }
        }.execute();
    }

    /**
     * Shows only page 0 and resets the page counter, so onDrawEnd appends the remaining pages one
     * draw at a time.
     */
    public void onLoadText(){
    	mTextView.setText(mReader.getText(0));
    	mInitPageCount=1;
    }
    /** 初始化textView ContentView*/
	public void initView() {
    	Log.v(TAG, "Charset.defaultCharset():" + System.getProperty("file.encoding"));
        mTextView=(NoteTextView)findViewById(R.id.textView);
        mEditText=(EditText)findViewById(R.id.textEdit);
        mScrollView = (ScrollView)findViewById(R.id.scrollView);
        // When a finger lifts or a gesture is cancelled, posts a scroll-stop check after 10 ms
        // carrying the scroll view. Returning false leaves normal ScrollView scrolling intact.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mReader!=null) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							
							Log.v(TAG, "MotionEvent:" + event.getAction());
							// Paging only applies in view mode, not while the EditText is shown.
							if (mTextView.getVisibility()==View.VISIBLE) {
								handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 10);
							}
							break;
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
						default:
							break;
					}
				}
				return false;
			}
		});
        mOnDrawListener = new NoteTextView.OnDrawListener() {
			@Override
			public void onDrawEnd(int lastHeight) {
				// Records the height just drawn for page mInitPageCount-1 and appends the next
				// page, if any, so the reader knows each page's height for later scroll maths.
				if (mReader !=null) {
					if (mInitPageCount<=mReader.getPages()) {
						mReader.setTextHeight(mInitPageCount-1, lastHeight);
						if(mInitPageCount < mReader.getPages()){
							mTextView.append(mReader.getText(mInitPageCount));
						}
						mInitPageCount++;
					}
					mScrollState = SCROLL_NORMAL;
				}
			}

			@Override
			public void onScroll(int offHeight) {
				// Repositions the scroll only right after a page change; during ordinary drawing
				// the state is SCROLL_NORMAL and nothing moves.
				if(SCROLL_NORMAL != mScrollState) {
					if (mReader != null) {
						int scrollH=0;
						if (mScrollState == SCROLL_UP) {
							// Scrolls to the total scroll height minus the viewport height, plus
							// mOffHeight when current page mod page count equals 1. For example,
							// total 5000 and viewport 1200 without the extra give 3800.
							scrollH = (mReader.getCurrentPage() % mReader.getPages() == 1 ? mOffHeight : 0) + mReader.getTextAllScroll() - mScrollView.getHeight();
							mReader.setLastTextHeight(offHeight);
							mScrollView.scrollTo(0, scrollH);
						} else if(mScrollState==SCROLL_DOWN) {
							// Takes mOffHeight off the reader's first-scroll position when current
							// page mod page count is 0. For example, first scroll 900 and
							// mOffHeight 42 give 858.
							scrollH = (mReader.getCurrentPage() % mReader.getPages() == 0 ? mOffHeight : 0);
							mReader.setFirstTextHeight(offHeight);
							scrollH = mReader.getFirstScroll() - scrollH;
							mScrollView.scrollTo(0, scrollH);
						}
					}
				}
			}
		};
		mTextView.setOnDrawListener(mOnDrawListener);
		// Text size plus twice the extra line spacing. For example, text size 30 and line height
		// 36 give 30 + 6 * 2 = 42.
		mOffHeight = (int)mTextView.getPaint().getTextSize()+ (mTextView.getLineHeight() - (int)mTextView.getPaint().getTextSize()) * 2;
		Log.v(TAG,"mOffHeight:"+mOffHeight);
    }

    /** update TextView or EditText content */
    public void updateText() {
    	if (mTextView.getVisibility()!=View.GONE) {
    		mTextView.setText(mReader.getText());
    		mTextView.requestLayout();
		} else {
			mEditText.setText(mReader.getText());
		}
    }
    public void onLoadListViewDataStart() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }
    
    /**
     * The dialog can't be cancelled, so one of the two buttons always runs. Both paths return to
     * view mode and reload page 0 from the reader; only saving writes the EditText contents.
     */
    public void showSaveDialog(Context context){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm);
        builder.setCancelable(false);// 设置此对话框不能取消
        builder.setMessage(String.format(context.getResources().getString(R.string.do_you_want_to_save_x), Utils.getFileNameFromPath(mFileName)));
        builder.setPositiveButton(R.string.notepad_save_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onLoadListViewDataStart();
				new AsyncTask<Object, Void, Boolean>() {
		            @Override
		            protected Boolean doInBackground(Object... params) {
		            	try {
		            		// Save, media update and remount run off the UI thread. The remount
		            		// back to read-only runs whether or not the save worked.
		            		mReader.saveEdit(mEditText.getText().toString());
		            		
		            		// Reached only when saveEdit did not throw.
		            		new MediaStoreUpdater().update(mContext, new String[]{mFileName}, true);
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						} finally {
		            		if (mRemountSucceed) {
								TRemount.remount(mContext, mFileName, false);
								mRemountSucceed = false;
							}
						}
		                return true;
		            }

		            @Override
		            protected void onPostExecute(Boolean result) {
		            	Log.v(TAG, "result:"+result);
		            	if (result) {
							showToast(R.string.file_save_success);
						} else {
							showToast(R.string.notepad_edit_save_failed);
						}
		            	// Runs whether or not the save succeeded, so a failed save still leaves
		            	// edit mode.
		            	mEditText.setVisibility(View.GONE);
		    			mTextView.setVisibility(View.VISIBLE);
		                onLoadText();
		                updateActionBar();
		                onLoadListViewDataFinish();
		            }
		        }.execute();
			}
		});
        
        // Discarding calls the asynchronous TRemount with false instead of the blocking call used
        // by the save path, since this runs on the UI thread.
        builder.setNegativeButton(R.string.notepad_save_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mRemountSucceed) {
					TRemount.asynRemount(mContext, mFileName, false, null);
					mRemountSucceed = false;
				}
				mEditText.setVisibility(View.GONE);
    			mTextView.setVisibility(View.VISIBLE);
    			onLoadText();
                updateActionBar();
                onLoadListViewDataFinish();
			}
		}).show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	mMenu=menu;
    	updateActionMenu(menu);
        return true;
    }
    /**
     * Clears and rebuilds the menu; the edit and encoding items exist only while a reader is
     * loaded.
     */
    private void updateActionMenu(Menu menu){
    	if(menu != null){
	        menu.clear();
	        if(mReader != null){
		        menu.add(R.string.action_edit).setShowAsAction(
		                MenuItem.SHOW_AS_ACTION_ALWAYS
		                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		        
		        ViewUtils.addOverflowItems(menu, false, R.string.action_encoding);
	    	}
    	}
    }
    
    /**
     * Items carry no ids, so edit and encoding are told apart by their titles. Home finishes the
     * activity only when neither leaving edit mode nor the file-manager recommendation took the
     * press; otherwise it falls through, matches neither title, and goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch(item.getItemId()) {
        case android.R.id.home:
        	if(!cancelEditState() && !recommendFileManager()) {
        		finish();
        		break;
			}
			// otherwise falls through to the default handling
        default: {
                if(mReader != null){
                    String title=item.getTitle().toString();
                    if(title.equals(getString(R.string.action_edit))) {
                        // A writable file goes straight to edit mode; otherwise tryRemount decides
                        // whether editing can go ahead.
                        if(mFile.canWrite()) {
                            setActionEditMode(true);
                        } else {
                            tryRemount();
                        }
                        break;
                    } else if(title.equals(getString(R.string.action_encoding))) {
                        showEncodeDialog(this);
                        break;
                    } 
                } 
                ret = super.onOptionsItemSelected(item);
            } break;
        }
        return ret;
    }
    
    /**
     * Leaves the edit state.
     * return true if the editor was shown and has been handled
     */
    public boolean cancelEditState(){
    	if(mEditText.getVisibility()==View.VISIBLE) {
    		Utils.hideSoftKeyboard(this);
    		if(!mEditText.getText().toString().equals(mTextView.getText().toString())) {
    			showSaveDialog(this);
    		} else {
    			updateActionBar();
    			mEditText.setVisibility(View.GONE);
    			mTextView.setVisibility(View.VISIBLE);
    			if (mRemountSucceed) {
    				TRemount.asynRemount(mContext, mFileName, false, null);
					mRemountSucceed = false;
				}
    		}
    		return true;
    	} else {
    		return false;
    	}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mReader != null) {
            mReader.close();
        }
    }
    @Override
    public void onBackPressed() {
    	// Finishing the action mode first, with notification turned off, keeps onDestroyActionMode
    	// from running cancelEditState a second time.
    	setActionEditMode(false);
    	// The back press is consumed when edit mode was left or the recommendation was shown.
    	if(cancelEditState() || recommendFileManager()) {
    		
    	} else {
    		super.onBackPressed();
    	}
    }
    
    public void onLoadListViewDataFinish() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }
    
	/**
	 * List position 0 is the automatic option and the entries of ENCODE_TYPE follow in order, so
	 * picking GBK gives position 2. The adapter starts on the reader's current encoding. OK
	 * applies the choice in the background and then reloads page 0.
	 */
	public void showEncodeDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		List<String> list=new ArrayList<String>();
		list.add(context.getResources().getString(R.string.notepad_encode_auto));
		for (int i = 0; i < ENCODE_TYPE.length; i++) {
			list.add(ENCODE_TYPE[i]);
		}
		final EncodeListAdapter adapter = new EncodeListAdapter(context, list);
		adapter.setEncode(mReader.getEncodeType());
		builder.setTitle(R.string.select_encoding);
		ListView listView = (ListView) LayoutInflater.from(context).inflate(R.layout.listview_encoding, null);
		builder.setView(listView);
		
		listView.setAdapter(adapter);
		builder.setPositiveButton(R.string.notepad_encode_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Log.v(TAG, "adapter encodeType:"+adapter.getEncodeType());
				onLoadListViewDataStart();
				new AsyncTask<Object, Void, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						if(adapter.getCheckPos() == 0) {
							mReader.setAuto();
						} else {
							mReader.setEncode(adapter.getEncodeType());
						}
						return null;
					}
					@Override
					protected void onPostExecute(Object result) {
						onLoadText();
						onLoadListViewDataFinish();
					}
				}.execute();
			}
		});

		builder.setNegativeButton(R.string.notepad_encode_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}


	/**
	 * 处理滑动停止的时候
	 */
	Handler handler = new Handler(){
		// Polls every 100 ms until the scroll Y reads the same twice, then calls handleStop. For
		// example, Y 400 against lastY 0 reposts and stores 400, and a second reading of 400
		// triggers handleStop. Messages are ignored while a page change is pending.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
            View scroller = (View)msg.obj;
            if (msg.what == touchEventId && mScrollState == SCROLL_NORMAL) {
                if(lastY == scroller.getScrollY()) {
                    handleStop(scroller);
                } else {
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 100);
                    lastY = scroller.getScrollY();
                }
            }
        };
	};
	
    /**
     * Entering edit mode fills the EditText with the reader's text and gives it at least the
     * scroll view's height; the action mode starts only if none is active. Leaving only finishes
     * an active mode.
     */
    public void setActionEditMode(boolean isEdit){
    	 if(isEdit) {
    		 showToast(R.string.edit_model);
    		 mTextView.setVisibility(View.GONE);
    		 mEditText.setVisibility(View.VISIBLE);
    		 mEditText.setText(mReader.getText());
    		 if (mEditText.getVisibility()==View.VISIBLE) {
    			 // Keeps the edit area as tall as the visible viewport even for short text.
    			 if(mEditText.getHeight()!=mScrollView.getHeight()) {
    				 mEditText.setMinHeight(mScrollView.getHeight());
    			 }
    		 }
    		 if(mMode == null){
                 EditActionModeCallback callback = new EditActionModeCallback();
                 mMode = startSupportActionMode(callback);
                 mIsNotifySelected=true;
             }
    		 mMode.setTitle(Utils.getFileNameFromPath(mFileName));
         } else  {
         	if(mMode != null) {
        		mIsNotifySelected=false;
					mMode.finish();
         	}
         }
    }
  
    /** 
     * 编辑状态模式ACTIONMODE
     */
    private final class EditActionModeCallback implements ActionMode.Callback {
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Toast.makeText(NotepadActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();
            mode.finish(); // Action picked, so close the CAB
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaves edit state only when the user closed the mode; nulling mMode lets the next
            // edit start a new mode.
            if (mMode != null&&mIsNotifySelected)
				cancelEditState();
            mMode = null;
        }
    };
    
    /**
     * Editing a non-writable file goes ahead only if TRemount reports a read-only partition, the
     * device is rooted and root is turned on in settings. The warning is asked once per activity
     * instance, because mUserAllowRemount stays true afterwards. Every other case ends in a toast.
     */
    private void tryRemount(){
        if (TRemount.isReadOnlyPartition(mFileName)) {
            TRootChecker rootChecker = TRootChecker.getSingleton();
            boolean isRootOpened = SpConfig.isRootOpened(getBaseContext());
            if (rootChecker.isRootEnvironment()) {
            	if (isRootOpened) {
					if (mUserAllowRemount) {
						remountToWrite();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(R.string.warning);
						builder.setMessage(R.string.dlg_msg_remount_readonly_partition);
						builder.setPositiveButton(R.string.bt_remount,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mUserAllowRemount = true;
										dialog.dismiss();
										remountToWrite();
									}
								});
						builder.setNegativeButton(R.string.negative_btn,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										showToast(R.string.file_edit_failed);
									}
								});
						Dialog d = builder.create();
						d.show();
					}
				} else {
					showToast(R.string.toast_need_open_root);
				}
            } else {
                showToast(R.string.file_edit_failed);                
            }
        } else {
            showToast(R.string.file_edit_failed);                
        }
    }
    
    /**
     * On success the TFile is created again before entering edit mode, and the result is kept in
     * mRemountSucceed so that save or cancel calls TRemount with false.
     */
    private void remountToWrite(){
            TRemount.asynRemount(mContext, mFileName, true,
                    new TRemount.OnRemountListener() {

                        @Override
                        public void onRemountFinish(boolean suc) {
                            if (suc) {
                            	mFile = TFileFactory.newFile(mContext,mFileName);
                                setActionEditMode(true);
                            } else {
                                showToast(R.string.toast_remount_failed);
                            }
                            mRemountSucceed = suc;
                        }
                    });
    }
    
    /**
     * Shows the recommendation only the first time, since the flag is stored through SpConfig, and
     * returns true then so that back or home is consumed by it.
     */
    private boolean recommendFileManager(){
        if (!SpConfig.isRecommendedFileManager(mContext)) {
            SpConfig.setRecommendedFileManager(mContext);
            
            TRecommendFileManager.recommend(this);
            
            return true;
        } else {
            return false;
        }
    }
}
