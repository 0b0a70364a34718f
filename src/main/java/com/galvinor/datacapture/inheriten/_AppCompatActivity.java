/*
 * Keeps its screens full screen with the system bars hidden, holds the display on, checks an
 * account auth token on each resume, and calls exitApp on App.mainActivity when the app seems to
 * have left the foreground. Lifecycle callbacks share the static App.isVisible flag: onPause
 * clears it and starts CheckHalt, which waits briefly off the UI thread, and onResume of any
 * screen sets it again. onToolbarBack clears App.mainActivity.initialized so that the next pause
 * is skipped rather than checked. Subclasses must call prepareToolbar after their layout is set
 * and before using the toolbar setters.
 */
package com.galvinor.datacapture.inheriten;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.GetId;
import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.helper.App;

import java.lang.reflect.Method;

public class _AppCompatActivity extends AppCompatActivity {
	
	/**
	 * Decides after a pause whether the app was left. cekNfc is true only when the pausing
	 * activity is GetId, and then App.mainActivity.ready also keeps the app running.
	 */
	public class CheckHalt extends AsyncTask<Void, Void, String> {
		
		private boolean cekNfc;
		
		public CheckHalt(boolean cekNfc) {
			this.cekNfc = cekNfc;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Spins without sleeping, so a background thread stays busy for the whole wait. The
			// returned value is always null, and onPostExecute ignores it.
			long start = System.currentTimeMillis();
			long now = System.currentTimeMillis();
			// Wait up to one second for an activity to become visible again (and, for NFC, for the main activity to be ready)
			while ((now - start) < 1000) {
				if (App.isVisible) {
					if (!cekNfc || App.mainActivity.ready) {
						break;
					}
				}
				now = System.currentTimeMillis();
		 	}
			return null;
		}
		
		@Override
		protected void onPostExecute(final String action) { 
			// Runs on the UI thread after the wait. Example: GetId paused, no screen resumed and
			// ready is false, so exitApp runs. ready is reset in either case, so an old read
			// cannot keep the next check alive.
			if (cekNfc) {
				// A tag read (ready) or a screen of the app in front keeps the app running.
				if (!App.mainActivity.ready && !App.isVisible) {
					App.mainActivity.exitApp();
				}
				App.mainActivity.ready = false;
			} else {
				if (!App.isVisible) {
					App.mainActivity.exitApp();
				}
			}
		}
	}
	
	/**
	 * Set true in onCreate, so onResume asks AccountManager for a token every time. A subclass can
	 * set it false after super.onCreate to skip the check.
	 */
	protected boolean doCheckAccountValid;
	
	private View mDecorView;
	
	private Handler mHandler;
	
	private ImageView mToolbarBack;
	private TextView mToolbarBadge;
	private ImageView mToolbarIcon;
	private TextView mToolbarTitle;
	
	/**
	 * Reapplies the immersive flags. onResume and the bar-visibility listener post it with a 200
	 * ms delay, and it is posted at once when focus returns.
	 */
	private Runnable restoreImmersiveMode = new Runnable() {
		@Override
		public void run() {
			setImmersive();
		}
	};
	
	/**
	 * Asks for an auth token for an account of typeAkun with token type featureAuth, and lets
	 * AccountManager show its own UI from this activity. The callback runs later on the main
	 * thread because no handler is given. Any exception from getResult, such as a cancel or no
	 * account, shows a short Snackbar and finishes the activity.
	 */
	protected void checkValidAccount(String typeAkun, String featureAuth) {
		final AccountManager am = AccountManager.get(this);
		am.getAuthTokenByFeatures(
				typeAkun,                        //Account Type
				featureAuth,                      //Authtoken type
				null,                           //Feature names
				this,                           //Activity for result
				null,                           //Add account options bundle         
				null,                           //Get auth token options bundle      
				new AccountManagerCallback<Bundle>() {       //Callback
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
					          Bundle bnd = future.getResult();
					          String email = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
					          String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
						} catch (Exception e) {
							e.printStackTrace();
					  	  	Snackbar.make(getCurrentFocus(), getResources().getString(R.string.akun_tidak_valid), Snackbar.LENGTH_SHORT).show();
					  	  	finish();
						}
					}
				}, null);
	}
	
	@Override
	public void onBackPressed() {
		onToolbarBack();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doCheckAccountValid = true;
		mHandler = new Handler();
		mDecorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    // Setup listener for system bars visibility
			mDecorView.setOnSystemUiVisibilityChangeListener
        	(new View.OnSystemUiVisibilityChangeListener() {
			   @Override
			   public void onSystemUiVisibilityChange(int visibility) {
			      // A zero FULLSCREEN bit means the system bars were shown, for example by a
			      // swipe. Immersive mode is applied again 200 ms later.
			      if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			    		 App.temporaryBlockStatusBar();
						 mHandler.postDelayed(restoreImmersiveMode, 200);			      	
			         }
			   }
			   });
		}
		// Force immersive mode at the beginning
		setImmersive();
		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        // Reset screen status
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		App.isVisible = false;
		// Example: onToolbarBack cleared initialized, so this pause sets it back to true and
		// starts no CheckHalt. Any other pause with initialized true starts one, which ends the
		// app unless a screen resumes within about a second.
		if (App.mainActivity != null) {
			if (App.mainActivity.initialized) {
				boolean cekNfc = getClass() == GetId.class ? true : false;
				new CheckHalt(cekNfc).execute();
			} else {
				App.mainActivity.initialized = true;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mHandler.postDelayed(restoreImmersiveMode, 200);
		App.isVisible = true;
		if (doCheckAccountValid)
			checkValidAccount("com.galvinor.datacapture", "absen");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	protected void onToolbarBack() {
		if (App.mainActivity != null) 
			App.mainActivity.initialized = false;
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    try {
	        // Collapses the notification shade through the hidden StatusBarManager by reflection.
	        // The method is named collapse through API 16 and collapsePanels after that. Failures
	        // are only logged, and immersive mode is still restored when focus is gained.
	        Object service  = getSystemService("statusbar");
	        Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
	        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
	            Method collapse = statusbarManager.getMethod("collapse");
	            collapse.setAccessible(true);
	            collapse.invoke(service);
	        } else {
	            Method collapse = statusbarManager.getMethod("collapsePanels");
	            collapse.setAccessible(true);
	            collapse.invoke(service);
	        }
	    }
	    catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	    if (hasFocus) mHandler.post(restoreImmersiveMode);
	}
	
	/**
	 * The layout holding actionBar, toolbarTitle, toolbarIcon, toolbarBack and toolbarBadge must
	 * already be set. The setters below use these fields and fail if this was not called first.
	 */
	protected void prepareToolbar(String judul) {
		setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
		mToolbarTitle = findViewById(R.id.toolbarTitle);
		mToolbarIcon = findViewById(R.id.toolbarIcon);
		mToolbarBack = findViewById(R.id.toolbarBack);
		mToolbarBadge = findViewById(R.id.toolbarBadge);
		
		mToolbarTitle.setText(judul);
		
		mToolbarBack.setOnClickListener(new _OnClickListener() {
			@Override
			public void onSingleClick(View v) {
				onToolbarBack();
			}
		});
	}
	
	protected void setBackButtonVisibility(int visible) {
		mToolbarBack.setVisibility(visible);
	}
	
	protected void setIconVisibility(int visible) {
		mToolbarIcon.setVisibility(visible);
	}
	
	protected void setImmersive() {
		// SYSTEM_UI_FLAG_IMMERSIVE exists only from KitKat, so older versions get only hidden
		// navigation and full screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else {
			mDecorView.setSystemUiVisibility(
			            View.SYSTEM_UI_FLAG_IMMERSIVE
			            // Set the content to appear under the system bars so that the
			            // content doesn't resize when the system bars hide and show.
			            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			            // Hide navigation bar
			            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				        // Hide the nav bar and status bar
				        | View.SYSTEM_UI_FLAG_FULLSCREEN
				        | View.SYSTEM_UI_FLAG_LOW_PROFILE
				);
		}
    }

	protected void setToolbarBadge(int color, String title) {
		// The badge background must be a GradientDrawable, or the cast throws. Its fill color and
		// text are replaced, and the badge is made visible.
		GradientDrawable background = (GradientDrawable) mToolbarBadge.getBackground();
		background.setColor(color);
		mToolbarBadge.setText(title);
		mToolbarBadge.setVisibility(View.VISIBLE);
	}
	
	protected void setToolbarTitle(String judul) {
		mToolbarTitle.setText(judul);
	}
}
