/*
 * Drives the main kiosk screen. onCreate wires the views, two Bluetooth indicators, an OkHttp
 * client and Picasso instance that add the bearer token, face-library activation, location
 * tracking, account sync, and buttons that open identification screens. Background loops keep it
 * current: a clock thread every 500 ms, a warning check every 30 s, a log sync every 60 s, and a
 * one-second slide-show countdown that opens the slideshow after enough untouched seconds inside a
 * configured time window. refreshTimeCheck and TimeDiffCheckTask decide whether attendanceLayout
 * or errorLayout shows, from GPS state and the server's time difference. clickEnabled and
 * timeCheckRunning are shared flags that block double launches and overlapping checks.
 */
package com.galvinor.datacapture.activity;

import android.accounts.Account;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bluetooth.BluetoothConnection;
import app.sound.SoundPlayer;
import com.jakewharton.picasso.OkHttp3Downloader;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.db.dao.PengaturanServer;
import com.galvinor.datacapture.db.dao.SlideShowWaktu;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.gcm.RegistrationIntentService;
import com.galvinor.datacapture.gps.LocationTracker;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Consts;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten.CompatOutlinedTextView;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.galvinor.datacapture.map.MapUtils;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.luxand.FSDK;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback, so onMapReady receives the map after onCreate calls getMapAsync.
 * Many fields are public because code reaches this activity through App.mainActivity, as
 * locationListener does when it reads mapExpanded and locationCallback.
 */
public class MainActivity extends _AppCompatActivity implements OnMapReadyCallback {
	public Account account;
	public Mesin machine;
	public String username;
	/**
	 * The interceptor reads this field each time a request is sent, not when the client is built,
	 * so assigning it later in onCreate still reaches every request.
	 */
	private String accessToken;
	/**
	 * Created in onCreate. dispatchTouchEvent resets its tickCount on every touch, and the
	 * lifecycle methods stop and restart its countdown.
	 */
	public SlideShowTimer slideShow;
	/**
	 * Holds the check in progress. onPostExecute replaces it with a new task when it retries on a
	 * fallback URL.
	 */
	private TimeDiffCheckTask timeCheckTask;
	public LinearLayout warningLayout;
	public SupportMapFragment mapFragment;
	public GoogleMap googleMap;
	public RelativeLayout mainView;
	public ImageView rfidIndicator;
	public ImageView lockIndicator;
	public BluetoothConnection rfidDevice;
	public BluetoothConnection lockDevice;
	/**
	 * lastCekJamServer, lastToleransiServer and lastUtc keep the inputs of the previous check. A
	 * silent refreshTimeCheck with the same three values skips the server request.
	 */
	public String lastCekJamServer;
	public int lastToleransiServer;
	public String lastUtc;
	protected Pengaturan settings;
	public LocationTracker gpsTracker;
	public ImageView syncButton;
	public boolean initialized;
	public boolean ready;
	public SoundPlayer primarySoundPlayer;
	public SoundPlayer secondarySoundPlayer;
	/**
	 * Read by setMapExpanded, onBackPressed, the icon methods and locationListener to know whether
	 * the map covers the screen.
	 */
	public boolean mapExpanded = false;
	public Marker mapMarker;
	public com.google.android.gms.maps.model.Circle mapCircleInner;
	public com.google.android.gms.maps.model.Circle mapCircleOuter;
	
	Picasso picasso;
	
	/**
	 * Passed to LocationTracker. It forwards each update to locationCallback when that is set, so
	 * another screen can receive locations through this activity.
	 */
	public LocationUpdateListener locationListener;
	public LocationUpdateListener locationCallback;
	
	/**
	 * Restarts itself from onFinish and is cancelled in onDestroy.
	 */
	private LogSyncTimer logSyncTimer;
	private Thread clockThread, warningThread;
	
	private PengaturanServer serverSettings;
	
	/**
	 * True while a time check is pending, including the fallback retries, so a second
	 * refreshTimeCheck call does nothing until the task's onPostExecute or onCancelled clears it.
	 */
	private boolean timeCheckRunning;
	/**
	 * Cleared by each button before it launches something. It is set again in onResume and at the
	 * end of every time-check task, so one tap cannot start two screens.
	 */
	private boolean clickEnabled;
	private ImageView locationButton;
	private ImageView shapeFullButton;
	private CompatOutlinedTextView timeText;
	private CompatOutlinedTextView dayText;
	private CompatOutlinedTextView dateText;
	private CompatOutlinedTextView accuracyText;
	private TextView portalButton;
	private TextView footerText;
	private TextView copyrightText;
	private TextView errorText;
	public TextView warningText;
	private ImageView companyLogo;
	private RelativeLayout shape;
	private LinearLayout attendanceLayout;
	private LinearLayout errorLayout;
	private View progressView;
	private Snackbar snackbar;
	private OkHttpClient httpClient;
	
	public Animation rotateAnimation;
	public ValueAnimator animator;
	
	/**
	 * Counts idle seconds toward the slideshow. The constructor loads the settings and starts the
	 * countdown right away, so it needs the activity's content resolver and belongs in onCreate or
	 * later.
	 */
	public class SlideShowTimer{
		public boolean slideShowActive = false;
		/**
		 * Measured in one-second ticks of SlideShowCountdown. For example, 60 means sixty
		 * untouched seconds inside a window.
		 */
		public int slideShowTimeout = 0;
		public int slideDuration = 0;
		public int tickCount;
		
		public ArrayList<SlideShowWaktu> timeWindows;
		
		public SlideShowTimer(){
			timeWindows = new ArrayList<SlideShowWaktu>();
			timeWindows.clear();
			loadSlideShowSettings();
			startSlideShowTimer();
		}
		
		public SlideShowCountdown countdown;
		
		/**
		 * Only the first slideshow row is read. Its presence alone makes slideShowActive true.
		 * With no row, or a null cursor, every value is reset and the countdown keeps ticking
		 * without effect.
		 */
		public void loadSlideShowSettings(){
			tickCount = 0;
			Cursor c = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/slideshow"), null, null, null, null);
			if (c != null && c.getCount() > 0){
				c.moveToNext();
				com.galvinor.datacapture.db.dao.SlideShow ToLoad = com.galvinor.datacapture.db.dao.SlideShow.fromCursor(c);
				slideShowActive = true;
				slideShowTimeout = ToLoad.timeout;
				slideDuration = ToLoad.durasiperslide;
				
				timeWindows.clear();
				// Time windows are loaded only when a slideshow row exists, and each load replaces
				// the previous list.
				Cursor w = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/slideshowwaktu"), null, null, null, null);
				if (w != null){
					while (w.moveToNext()){
						timeWindows.add(SlideShowWaktu.fromCursor(w));
					}
					w.close();
				}
			}
			else{
				slideShowActive = false;
				slideShowTimeout = 0;
				slideDuration = 0;
				timeWindows.clear();
			}
			if (c != null) c.close();
		}
		
		/**
		 * One countdown is reused. Cancelling before start restarts a running countdown from a
		 * full second instead of running two, and tickCount starts again from zero.
		 */
		public void startSlideShowTimer(){
			tickCount = 0;
			if (countdown == null) countdown = new SlideShowCountdown(1000, 1000);
			countdown.cancel();
			countdown.start();
		}
		
		public void stopSlideShowTimer(){
			if (countdown != null) countdown.cancel();
		}
		
		/**
		 * A one-second, one-shot CountDownTimer. onFinish starts it again, which gives one tick
		 * per second until it is cancelled or it launches the slideshow.
		 */
		private class SlideShowCountdown extends CountDownTimer{
			public SlideShowCountdown(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {
				try{
					if (slideShowActive){
						// Zero-padded 24-hour strings compare in time order. For example,
						// "07:30:00" falls between "07:00:00" and "08:00:00", and both bounds are
						// inclusive. A window whose start string is greater than its end matches
						// no time.
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
						Date dt = new Date();
						String timeStamp = sdf.format(dt);
						
						String hasil = "";
						// The first matching window wins, and its end time is handed to the
						// slideshow as "waktuselesai".
						for (SlideShowWaktu stw: timeWindows){
							if (timeStamp.compareTo(stw.waktumulai) >= 0 && timeStamp.compareTo(stw.waktuselesai) <= 0){
								hasil = stw.waktuselesai;
								break;
							}
						}
						
						if (!hasil.equalsIgnoreCase("")){
							// The count only advances inside a window. With slideShowTimeout 60,
							// the slideshow starts on the sixtieth untouched tick, unless a touch
							// resets the count first.
							tickCount++;
							if (tickCount >= slideShowTimeout){
								tickCount = 0;
								// The slideshow opens only when this directory has files.
								// Otherwise the count is already back at zero and another full
								// timeout must pass before the next try.
								File filedir = new File("/data/data/com.galvinor.datacapture/.absensi/slideshow");
								File[] slides = filedir.listFiles();
								if (slides != null && slides.length > 0){
									Intent intent = new Intent(MainActivity.this, SlideShow.class);
									Bundle bundle = new Bundle();
									bundle.putInt("durasiperslide", slideDuration);
									bundle.putString("waktuselesai", hasil);
									intent.putExtras(bundle);
									Utils._startActivity(MainActivity.this, intent);
									// Returning here skips the restart, so the countdown stays
									// stopped while the slideshow is shown. onResume restarts it
									// when this screen returns.
									return;
								}
							}
						}
					}
					
					// Runs also when the slideshow is inactive, so ticking continues every second.
					// An exception before this line leaves the countdown stopped until the next
					// startSlideShowTimer.
					countdown.start();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
			}

			@Override
			public void onTick(long millisUntilFinished) {}
		}
	}
	
	/**
	 * Fires once after 60 s. It syncs only when the logabsen provider table has rows, then starts
	 * itself again.
	 */
	private class LogSyncTimer extends CountDownTimer{
		public LogSyncTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			try{	
				Cursor c = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/logabsen"), null, null, null, null);
				if (c != null && c.getCount() > 0){
					Utils.doSyncOnlyLogAbsen();
				}
				if (c != null) c.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}

			// Sits outside the try, so a failed query or sync still schedules the next round.
			logSyncTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {}
	}

	/**
	 * Fades progressView over the platform's short animation time. Visibility is set before the
	 * fade so a fade-in is seen, and again when the fade ends so a faded-out view is GONE. Older
	 * platforms switch visibility with no fade.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					progressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
		else {
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Expanding slides mainView up by the full screen height while fading it out, then sets it
	 * GONE so the map beneath gets the touches, and turns map controls on. Collapsing reverses
	 * this. The button icon variant depends on Utils.malamHari, matching applyDayIcons and
	 * applyNightIcons.
	 */
	private void setMapExpanded(boolean expanded){
		if (expanded){
			if (Utils.malamHari()){
				shapeFullButton.setImageResource(R.drawable.peta_background_putih);
			}
			else{
				shapeFullButton.setImageResource(R.drawable.peta_background);
			}
			
			mainView.animate().translationY(App.SCREEN_HEIGHT * -1).alpha(0).setListener(new AnimatorListenerAdapter(){
	            @Override
	            public void onAnimationEnd(Animator animation){
	                super.onAnimationEnd(animation);
	                mainView.setVisibility(View.GONE);
	            }
	        });
			
			MapUtils.setMapControlsEnabled(mapFragment, googleMap, true);
			mapExpanded = true;
			super.setTheme(R.style.PetaTheme);
		}
		else{
			if (Utils.malamHari()){
				shapeFullButton.setImageResource(R.drawable.peta_full_putih);
			}
			else{
				shapeFullButton.setImageResource(R.drawable.peta_full);
			}
			
			mainView.animate().translationY(0).alpha(1).setListener(new AnimatorListenerAdapter(){
	            @Override
	            public void onAnimationEnd(Animator animation){
	                super.onAnimationEnd(animation);
	            }

	            @Override
	            public void onAnimationStart(Animator animation){
	                // Makes the view visible as the slide-back begins, so the fade-in is seen
	                // rather than popping in at the end.
	                super.onAnimationEnd(animation);
	                mainView.setVisibility(View.VISIBLE);
	            }
	        });
			
			MapUtils.setMapControlsEnabled(mapFragment, googleMap, false);
			mapExpanded = false;
			super.setTheme(R.style.AppTheme);
		}
	}
	
	/**
	 * The dialog cannot be dismissed by back or an outside touch. Its only button finishes the
	 * activity.
	 */
	private void showMockLocationError(){
		final NiftyDialogBuilder dialogError = NiftyDialogBuilder.getInstance(MainActivity.this);
		dialogError
        .withTitle(getResources().getString(R.string.header_dialog_kesalahan))
        .withMessage(R.string.kesalahan_mocklocation)
        .withEffect(Effectstype.Shake)
        .withButton1Text("OK")
        .isCancelable(false)
        .isCancelableOnTouchOutside(false)
        .setButton1Click(new View.OnClickListener(){
	      @Override
	      public void onClick(View v) {
	    	  finish();
	      }
	    })
        .show();
	}
	
	/**
	 * Rounds the tracker's accuracy to whole meters, for example 12.6 gives "13". It shows "-"
	 * when gpsTracker is null, which happens when Play Services were not available in onCreate.
	 */
	public void updateRadiusText(){
		String addText = "";
		if (gpsTracker != null){
			addText = String.valueOf(Math.round(gpsTracker.getAccuracy()));
		}
		else{
			addText = "-";
		}
		accuracyText.setText(getString(R.string.main_radius) + ": " + addText + " " + getString(R.string.main_meter));
	}
	
	/**
	 * Daytime icon set. The full-map button icon follows mapExpanded, so it matches the icon that
	 * setMapExpanded chose.
	 */
	public void applyDayIcons(){
		try{
			locationButton.setImageResource(R.drawable.lokasi_saya);
			if (mapExpanded){
				shapeFullButton.setImageResource(R.drawable.peta_background);
			}
			else{
				shapeFullButton.setImageResource(R.drawable.peta_full);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * White icon variants, used from applySettingsUi when Utils.malamHari is true. The full-map
	 * button again follows mapExpanded.
	 */
	public void applyNightIcons(){
		try{
			locationButton.setImageResource(R.drawable.lokasi_saya_putih);
			if (mapExpanded){
				shapeFullButton.setImageResource(R.drawable.peta_background_putih);
			}
			else{
				shapeFullButton.setImageResource(R.drawable.peta_full_putih);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Dark text with a light outline over a bright map background. The time gets a 4dp outline and
	 * the day and date get 2dp.
	 */
	public void applyLightToolbar(){
		timeText.setTextColor(getResources().getColor(R.color.colorBlack2));
		timeText.setStrokeWidth(getResources().getDimension(R.dimen.umum_4dp));
		timeText.setStrokeColor(getResources().getColor(R.color.colorWhite1));
		
		dayText.setTextColor(getResources().getColor(R.color.colorBlack2));
		dayText.setStrokeWidth(getResources().getDimension(R.dimen.umum_2dp));
		dayText.setStrokeColor(getResources().getColor(R.color.colorWhite1));
		
		dateText.setTextColor(getResources().getColor(R.color.colorBlack2));
		dateText.setStrokeWidth(getResources().getDimension(R.dimen.umum_2dp));
		dateText.setStrokeColor(getResources().getColor(R.color.colorWhite1));
		
		footerText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorBlack2));
		copyrightText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorBlack2));
		errorText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorBlack2));
		ImageView toolbarOpsi = findViewById(R.id.toolbarOpsi);
		toolbarOpsi.setVisibility(View.VISIBLE);
		toolbarOpsi.setImageDrawable(Utils.ubahWarnaGambar(this, R.drawable.ic_settings_white_24dp, R.color.colorBlack2));
		
		ImageView toolbarSync = findViewById(R.id.toolbarSync);
		toolbarSync.setImageDrawable(Utils.ubahWarnaGambar(this, R.drawable.ic_autorenew_white_24dp, R.color.colorBlack2));
		
		((TextView) findViewById(R.id.toolbarTitle)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorBlack1));
	}
	
	/**
	 * White text outlined in the toolbar color. With applyShadow false, the outline width is 0, so
	 * the stroke color has no visible effect.
	 */
	public void applyToolbarStyle(boolean applyShadow){
		timeText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorWhite1));
		timeText.setStrokeColor(getResources().getColor(R.color.warna_malam_toolbar));
		if (applyShadow){
			timeText.setStrokeWidth(getResources().getDimension(R.dimen.umum_4dp));
		}
		else{
			timeText.setStrokeWidth(0);
		}
		
		dayText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorWhite1));
		dayText.setStrokeColor(getResources().getColor(R.color.warna_malam_toolbar));
		if (applyShadow){
			dayText.setStrokeWidth(getResources().getDimension(R.dimen.umum_2dp));
		}
		else{
			dayText.setStrokeWidth(0);
		}
		
		dateText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorWhite1));
		dateText.setStrokeColor(getResources().getColor(R.color.warna_malam_toolbar));
		if (applyShadow){
			dateText.setStrokeWidth(getResources().getDimension(R.dimen.umum_2dp));
		}
		else{
			dateText.setStrokeWidth(0);
		}
		
		footerText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorWhite1));
		copyrightText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorWhite1));
		errorText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorWhite1));
		ImageView toolbarOpsi = findViewById(R.id.toolbarOpsi);
		toolbarOpsi.setVisibility(View.VISIBLE);
		toolbarOpsi.setImageDrawable(Utils.ubahWarnaGambar(this, R.drawable.ic_settings_white_24dp, R.color.warna_asli));
		
		ImageView toolbarSync = findViewById(R.id.toolbarSync);
		toolbarSync.setImageDrawable(Utils.ubahWarnaGambar(this, R.drawable.ic_autorenew_white_24dp, R.color.warna_asli));
		
		((TextView) findViewById(R.id.toolbarTitle)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorWhite1));
	}
	
	/**
	 * googleMap is assigned first because ClockUpdater updates the clock text only once it is
	 * non-null. The style follows the same Utils.malamHari, then Utils.soreHari, order as
	 * applySettingsUi. Controls start off because the map starts collapsed.
	 */
	@Override
    public void onMapReady(GoogleMap map) {
		googleMap = map;
		map.getUiSettings().setMapToolbarEnabled(false);
		
		if (Utils.malamHari()){
			googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_malam));
		}
		else if (Utils.soreHari()){
			googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_sore));
		}
		else{
			googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_normal));
		}
		
		MapUtils.refreshMap();
		
		MapUtils.setMapControlsEnabled(mapFragment, googleMap, false);
		MapUtils.addLocationMarkers(MainActivity.this, googleMap);
    }

	/**
	 * Any touch anywhere on the screen restarts the slideshow idle count before normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		slideShow.tickCount = 0;
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Back first collapses an expanded map. Otherwise it only shows the snackbar. A long press on
	 * back, handled in onKeyLongPress, finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (mapExpanded){
			setMapExpanded(false);
		}
		else{
			snackbar.show();
		}
	}

	/**
	 * Setup order matters here. Views are looked up before applySettingsUi and the listeners use
	 * them. The HTTP client exists before Picasso wraps it. The map fragment is fetched near the
	 * end, so applySettingsUi and the clock run once before a map exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Activity.runOnUiThread runs the task immediately when called on the UI thread, so this
		// executes before App.init below.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.addRiwayatAbsen_All(MainActivity.this);
			}
		});
		
		App.init(this);
		
		ready = false;
		initialized = true;
		
		primarySoundPlayer = new SoundPlayer(this);
		secondarySoundPlayer = new SoundPlayer(this);
		
		slideShow = new SlideShowTimer();
		
		clickEnabled = true;
		lastCekJamServer = "";
		lastToleransiServer = 0;
		lastUtc = "";
		timeCheckRunning = false;
		
		portalButton = findViewById(R.id.buttonPortalPegawai);
		timeText = findViewById(R.id.textViewWaktu);
		dayText = findViewById(R.id.textViewHari);
		dateText = findViewById(R.id.textViewTanggal);
		footerText = findViewById(R.id.main_footer);
		copyrightText = findViewById(R.id.main_copyright);
		errorText = findViewById(R.id.textViewKesalahan);
		warningText = findViewById(R.id.textViewWarning);
		shape = findViewById(R.id.backgroundPeta);
		mainView = findViewById(R.id.tampilanmain);
		
		// Bluetooth setup sits in its own try, so a failure there leaves the rest of onCreate
		// running with null or partly set device fields.
		try{
			rfidIndicator = findViewById(R.id.indikator_perangkat_rfidnfc);
			lockIndicator = findViewById(R.id.indikator_perangkat_bukakunci);
			rfidDevice = new BluetoothConnection(this, rfidIndicator);
			lockDevice = new BluetoothConnection(this, lockIndicator);
			Utils.initPerangkatBluetooth();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		locationButton = findViewById(R.id.lokasi_saya);
		locationButton.setImageResource(R.drawable.lokasi_saya);
		locationButton.setOnClickListener(new _OnClickListener(){
			@Override
			public void onSingleClick(View v){
				MapUtils.updateCurrentLocation(true);
				updateRadiusText();
			}
		});
		
		shapeFullButton = findViewById(R.id.full_background);
		shapeFullButton.setImageResource(R.drawable.peta_full);
		shapeFullButton.setTag("separuh");
		shapeFullButton.setOnClickListener(new _OnClickListener(){
			@Override
			public void onSingleClick(View v){
				setMapExpanded(!mapExpanded);
			}
		});
		
		// settings is null when nothing is stored yet. Then the title falls back to the app name
		// and the map background stays hidden.
		settings = Utils.getPengaturan(this);
		serverSettings = Utils.getPengaturanServer(this);
		
		if (settings != null){
			prepareToolbar(settings.namaperusahaan);
			// Runs before mapFragment is assigned and before googleMap exists, so its map-style
			// calls and collapse branch are skipped here. onMapReady applies the style later.
			applySettingsUi();
		}
		else{
			prepareToolbar(getResources().getString(R.string.app_name));
			shape.setVisibility(View.GONE);
		}

		accuracyText = findViewById(R.id.text_akurasi);
		setBackButtonVisibility(View.GONE);
		setIconVisibility(View.VISIBLE);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.toolbarOpsi).setVisibility(View.VISIBLE);
		syncButton = findViewById(R.id.toolbarSync);
		warningLayout = findViewById(R.id.linearlayoutWarning);
		errorLayout = findViewById(R.id.linearLayoutKesalahan);
		errorLayout.setVisibility(View.GONE);
		attendanceLayout = findViewById(R.id.linearLayoutMasukKeluar);
		attendanceLayout.setVisibility(View.GONE);
		progressView = findViewById(R.id.check_progress);

		// Both loops run until onDestroy interrupts them.
		clockThread = new Thread(new ClockUpdater());
		clockThread.start();
		
		warningThread = new Thread(new WarningCheckLoop());
		warningThread.start();
		
		snackbar = Snackbar
				.make(findViewById(R.id.coordinatorLayout), 
						getResources().getString(R.string.main_label_tekan_keluar), Snackbar.LENGTH_SHORT);
		
		// Shown when Utils.isDeviceRooted is true and Utils.IsAppDeveloperInstalled is false. OK
		// finishes the activity.
		if(!Utils.IsAppDeveloperInstalled(this) && Utils.isDeviceRooted(this)){
			final NiftyDialogBuilder dialogError = NiftyDialogBuilder.getInstance(MainActivity.this);
			dialogError
		    .withTitle(getResources().getString(R.string.header_dialog_kesalahan))
		    .withMessage(R.string.kesalahan_rootdevice)
		    .withEffect(Effectstype.Shake)
		    .withButton1Text("OK")
		    .isCancelable(false)
		    .isCancelableOnTouchOutside(false)
		    .setButton1Click(new View.OnClickListener(){
		      @Override
		      public void onClick(View v) {
		    	  finish();
		      }
		    })
		    .show();
		}
		
		try{
			OkHttpClient.Builder httpBuilder = Utils.OkHttpBuilderInit();
			// Every request of this client gets the Authorization and Content-Type headers. Method
			// and body are copied unchanged.
			httpBuilder.addInterceptor(new Interceptor(){
				@Override
				public Response intercept(Chain chain) throws IOException {
					Request requestLama = chain.request();

					Request.Builder builderDenganOtorisasi = requestLama.newBuilder()
							.addHeader("Authorization", "Bearer " + accessToken)
							.addHeader("Content-Type", "application/json")
							.method(requestLama.method(), requestLama.body());

					Request requestBaru = builderDenganOtorisasi.build();
					return chain.proceed(requestBaru);

				}
			});

			httpClient = httpBuilder.build();
			
			Picasso.Builder builder = new Picasso.Builder(this);
	        builder.downloader(new OkHttp3Downloader(httpClient));
	        picasso = builder.build();
	        // Picasso rejects a second singleton with an exception, which this try catches. The
	        // picasso field still holds the instance just built, and loadCompanyLogo uses that
	        // field.
	        Picasso.setSingletonInstance(picasso);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		 
		// A failed activation only shows a dialog. FSDK.Initialize below still runs, and the
		// activity ends when OK is pressed.
		if (FSDK.ActivateLibrary(Utils.licenseQuery(this)) != FSDK.FSDKE_OK){
			final NiftyDialogBuilder dialogError = NiftyDialogBuilder.getInstance(MainActivity.this);
			dialogError
		    .withTitle(getResources().getString(R.string.header_dialog_kesalahan))
		    .withMessage(R.string.kesalahan_lisensi)
		    .withEffect(Effectstype.Shake)
		    .withButton1Text("OK")
		    .isCancelable(false)
		    .isCancelableOnTouchOutside(false)
		    .setButton1Click(new View.OnClickListener(){
		      @Override
		      public void onClick(View v) {
		    	  finish();
		      }
		    })
		    .show();
		}
		
		FSDK.Initialize();

		// Both values come from the launching intent. The token also goes to the registration
		// service and the settings request below.
		username = getIntent().getStringExtra("username");
		final String token = getIntent().getStringExtra("accesstoken");
		accessToken = token;

		companyLogo = findViewById(R.id.logopadamesin);
		account = new Account(username, "com.galvinor.datacapture");

		// Each step has its own try, so a failing map update still lets locationCallback receive
		// the location.
		locationListener = new LocationUpdateListener(){
			@Override
			public void onLocationUpdate(Location location, int source) {
				try{
					MapUtils.updateCurrentLocation(!App.mainActivity.mapExpanded);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					if (App.mainActivity.locationCallback != null){
						App.mainActivity.locationCallback.onLocationUpdate(location, source);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		
		machine = Utils.getMesin(this);
		
		// Without Play Services, gpsTracker stays null, and no token registration or sync starts
		// here. updateRadiusText and onDestroy check for that null.
		if (Utils.checkPlayServices(this)){
			gpsTracker = new LocationTracker(this, locationListener);

			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Registration is started on every launch while the "sentTokenToServer" preference
			// reads false.
			final boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
			if (!sentToken){
				try{
					final Thread t = new Thread(){
						@Override
						public void run(){
							Intent instanceIdService = new Intent(MainActivity.this, RegistrationIntentService.class);
							instanceIdService.putExtra("accesstoken", token);
							startService(instanceIdService);
						}
					};
					t.start();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			// Cancels pending sync and switches syncability off and on for the account before
			// Utils.doSync requests a new one.
			ContentResolver.cancelSync(account, "com.galvinor.datacapture.provider");
			ContentResolver.setIsSyncable(account, "com.galvinor.datacapture.provider", 0);
			ContentResolver.setIsSyncable(account, "com.galvinor.datacapture.provider", 1);
			Utils.doSync();
		}
		
		// These checks form an else-if chain, so at most one of the three dialogs appears:
		// developer options first, then a fake-GPS app, then mock location settings. Each is
		// skipped when Utils.IsAppDeveloperInstalled is true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
				&& Settings.Secure.getInt(getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
				&& !Utils.IsAppDeveloperInstalled(this)){
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					final NiftyDialogBuilder dialogError = NiftyDialogBuilder.getInstance(MainActivity.this);
					dialogError
				    .withTitle(getResources().getString(R.string.header_dialog_kesalahan))
				    .withMessage(R.string.kesalahan_developeroption)
				    .withEffect(Effectstype.Shake)
				    .withButton1Text("OK")
				    .isCancelable(false)
				    .isCancelableOnTouchOutside(false)
				    .setButton1Click(new View.OnClickListener(){
				      @Override
				      public void onClick(View v) {
				    	  dialogError.dismiss();
				    	  finish();
				      }
				    })
				    .show();
				}  
			});
		}
		else if(Utils.checkIfFakeGpsInstalled(this)&& !Utils.IsAppDeveloperInstalled(this)){
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					final NiftyDialogBuilder dialogError = NiftyDialogBuilder.getInstance(MainActivity.this);
					dialogError
				    .withTitle(getResources().getString(R.string.header_dialog_kesalahan))
				    .withMessage(R.string.kesalahan_fakegpsdetected)
				    .withEffect(Effectstype.Shake)
				    .withButton1Text("OK")
				    .isCancelable(false)
				    .isCancelableOnTouchOutside(false)
				    .setButton1Click(new View.OnClickListener(){
				      @Override
				      public void onClick(View v) {
				    	  dialogError.dismiss();
				    	  finish();
				      }
				    })
				    .show();
				}  
			});
		}
		else if (Utils.isMockSettingsON(this) && !Utils.IsAppDeveloperInstalled(this)){
			showMockLocationError();
		}
		
		// When the pengaturan table is empty or cannot be queried, settings are fetched from the
		// server. The callback runs on an OkHttp thread, so the follow-up check is posted to the
		// UI thread.
		Cursor cP = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), null, null, null, null);
		if (cP == null || cP.getCount() == 0){
			try{
				OkHttpClient OkHttp = Utils.OkHttpInit();
			
				String url = "https://api.attendance.example/v321/pengaturan";
			
				Request request = new Request.Builder()
					.url(url)
					.header("Authorization", "Bearer " + token)
					.get()
					.build();
			
				OkHttp.newCall(request).enqueue(new okhttp3.Callback(){
					@Override
					public void onFailure(Call call, IOException e){}

					@Override
					public void onResponse(Call call, Response response) throws IOException{
						// Only the first element of the "data" array is stored. A non-200 reply or
						// a network failure stores nothing.
						if (response.code() == HttpURLConnection.HTTP_OK){
							String data = response.body().string();
							JSONObject json = null;
							ContentValues cv = new ContentValues();
							try{
								json = new JSONObject(data);
								JSONArray dataPengaturan = json.getJSONArray("data");
								JSONObject pengaturan = dataPengaturan.getJSONObject(0);

								cv.put("idperusahaan", pengaturan.getInt("idperusahaan"));
								cv.put("namaperusahaan", pengaturan.getString("namaperusahaan"));
								cv.put("batas_kemiripan_absen_wajah", pengaturan.getInt("batas_kemiripan_absen_wajah"));
								cv.put("batas_kemiripan_konfirmasi_absen_wajah", pengaturan.getInt("batas_kemiripan_konfirmasi_absen_wajah"));
								cv.put("batas_kemiripan_pendaftaran_wajah", pengaturan.getInt("batas_kemiripan_pendaftaran_wajah"));
								cv.put("pemindai_rfid", pengaturan.getString("pemindai_rfid"));
								cv.put("pemindai_nfc", pengaturan.getString("pemindai_nfc"));
								cv.put("pemindai_barcode", pengaturan.getString("pemindai_barcode"));
								cv.put("absen_harus_dengan_alasan", pengaturan.getString("absen_harus_dengan_alasan"));
								cv.put("utc", pengaturan.getString("utc"));
								cv.put("toleransi_waktu_server", pengaturan.getInt("toleransi_waktu_server"));
								cv.put("gps_harus_aktif", pengaturan.getString("gps_harus_aktif"));
								cv.put("toleransi_jarak_gps", pengaturan.getInt("toleransi_jarak_gps"));
								cv.put("end_of_day", pengaturan.getString("end_of_day"));
								cv.put("mesin_polapengaman_pakai", pengaturan.getString("mesin_polapengaman_pakai"));
								cv.put("mesin_polapengaman", pengaturan.getString("mesin_polapengaman"));
								cv.put("mesin_deteksiekspresi", pengaturan.getString("mesin_deteksiekspresi"));
								cv.put("mesin_deteksiekspresi_batas", pengaturan.getInt("mesin_deteksiekspresi_batas"));
								cv.put("mesin_tampilportal", pengaturan.getString("mesin_tampilportal"));
								cv.put("mesin_tampillatarpeta", pengaturan.getString("mesin_tampillatarpeta"));
								cv.put("ispremium", pengaturan.getString("ispremium"));
								cv.put("gunakan_absen_wajah_otomatis", pengaturan.getString("gunakan_absen_wajah_otomatis"));
								cv.put("batas_kemiripan_absen_wajah_otomatis", pengaturan.getInt("batas_kemiripan_absen_wajah_otomatis"));
								cv.put("batas_kemiripan_konfirmasi_absen_wajah_otomatis", pengaturan.getInt("batas_kemiripan_konfirmasi_absen_wajah_otomatis"));
								cv.put("kamera_opsi", pengaturan.getString("kamera_opsi"));
								cv.put("kamera_digunakan", pengaturan.getString("kamera_opsi"));
								cv.put("getid_opsi", pengaturan.getString("getid_opsi"));
								cv.put("mesin_tampilportal", pengaturan.getString("mesin_tampilportal"));
								cv.put("mesin_tampillatarpeta", pengaturan.getString("mesin_tampillatarpeta"));
							}
							catch(JSONException e){
								e.printStackTrace();
							}

							getContentResolver().insert(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), cv);
							response.body().close();
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									refreshTimeCheck(false);
								}
							});
						}
						response.body().close();
					}
				});
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if (cP != null) cP.close();

		// Runs at once with whatever settings exist now. It is non-silent, so the progress view
		// replaces the main layouts until the check ends.
		refreshTimeCheck(false);

		findViewById(R.id.toolbarOpsi).setOnClickListener(new _OnClickListener(){
			@Override
			public void onSingleClick(View v){
				Intent intent = new Intent(MainActivity.this, Opsi.class);
				Utils._startActivity(MainActivity.this, intent);
			}
		});

		// Sends "m" as "masukkeluar". A getid_opsi of "otomatis" opens Identification directly,
		// with idpegawai 0, the current time and TASK_IDENTIFICATION_AUTOMATIC. "daftar" opens
		// GetDaftarPegawai. Anything else, or no settings, opens GetId. clickEnabled stays false
		// until onResume or a finished time check.
		findViewById(R.id.buttonMasuk).setOnClickListener(new _OnClickListener(){
			@Override
			public void onSingleClick(View v){
				if (clickEnabled){
					clickEnabled = false;
					Intent intent;
					Bundle args = new Bundle();
					args.putString("masukkeluar", "m");
					if (settings != null && settings.getid_opsi.equalsIgnoreCase("otomatis")){
						intent = new Intent(MainActivity.this, Identification.class);
						intent.putExtra("idpegawai", 0);
						args.putString("waktu", Utils.getWaktu());
						args.putInt("task", _Face.TASK_IDENTIFICATION_AUTOMATIC);
					}
					else if (settings != null && settings.getid_opsi.equalsIgnoreCase("daftar")){
						intent = new Intent(MainActivity.this, GetDaftarPegawai.class);
						args.putInt("task", _Face.TASK_IDENTIFICATION);
					}
					else{
						intent = new Intent(MainActivity.this, GetId.class);
						args.putInt("task", _Face.TASK_IDENTIFICATION);
					}
					intent.putExtras(args);
					Utils._startActivity(MainActivity.this, intent);
				}
			}
		});

		// Same routing as buttonMasuk, but sends "k" as "masukkeluar".
		findViewById(R.id.buttonKeluar).setOnClickListener(new _OnClickListener(){
			@Override
			public void onSingleClick(View v){
				if (clickEnabled){
					clickEnabled = false;
					Intent intent;
					Bundle args = new Bundle();
					args.putString("masukkeluar", "k");
					if (settings != null && settings.getid_opsi.equalsIgnoreCase("otomatis")){
						intent = new Intent(MainActivity.this, Identification.class);
						intent.putExtra("idpegawai", 0);
						args.putString("waktu", Utils.getWaktu());
						args.putInt("task", _Face.TASK_IDENTIFICATION_AUTOMATIC);
					}
					else if (settings != null && settings.getid_opsi.equalsIgnoreCase("daftar")){
						intent = new Intent(MainActivity.this, GetDaftarPegawai.class);
						args.putInt("task", _Face.TASK_IDENTIFICATION);
					}
					else{
						intent = new Intent(MainActivity.this, GetId.class);
						args.putInt("task", _Face.TASK_IDENTIFICATION);
					}
					intent.putExtras(args);
					Utils._startActivity(MainActivity.this, intent);
				}
			}
		});
		
		// Always uses TASK_IDENTIFICATION and never the automatic route. Only "daftar" changes the
		// target screen.
		portalButton.setOnClickListener(new _OnClickListener(){
			@Override
			public void onSingleClick(View v){
				if (clickEnabled){
					clickEnabled = false;
					Intent intent;
					Bundle args = new Bundle();
					args.putString("masukkeluar", "portalpegawai");
					args.putInt("task", _Face.TASK_IDENTIFICATION);
					if (settings != null && settings.getid_opsi.equalsIgnoreCase("daftar")){
						intent = new Intent(MainActivity.this, GetDaftarPegawai.class);
					}
					else{
						intent = new Intent(MainActivity.this, GetId.class);
					}
					intent.putExtras(args);
					Utils._startActivity(MainActivity.this, intent);
				}
			}
		});

		// clickEnabled is restored when the started check finishes. If a check is already running,
		// refreshTimeCheck does nothing and the flag is restored by that earlier task.
		findViewById(R.id.buttonMuatUlang).setOnClickListener(new _OnClickListener(){
			@Override
			public void onSingleClick(View v){
				if (clickEnabled){
					clickEnabled = false;
					refreshTimeCheck(false);
					Utils.doSync();
				}
			}
		});

		// Lets the system run this account's provider sync on its own, besides the explicit
		// Utils.doSync calls.
		ContentResolver.setSyncAutomatically(account, "com.galvinor.datacapture.provider", true);
		ContentResolver.setIsSyncable(account, "com.galvinor.datacapture.provider", 1);
		
		// getMapAsync later calls onMapReady on this activity, and only then does ClockUpdater
		// start filling the clock.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		
		updateRadiusText();
		
		// The first log sync check comes 60 s after creation.
		logSyncTimer = new LogSyncTimer(60000, 1000);
		logSyncTimer.start();
	}

	/**
	 * Stops every repeating job this screen started: the slideshow countdown, location tracking,
	 * log sync, and both loop threads.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		slideShow.stopSlideShowTimer();
		if (gpsTracker != null) gpsTracker.stop();
		// The log sync timer and the clock and warning loops end with the screen.
		logSyncTimer.cancel();
		clockThread.interrupt();
		warningThread.interrupt();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	protected void onPause(){
		super.onPause();
		slideShow.stopSlideShowTimer();
	}

	/**
	 * Each return to this screen re-enables the buttons and restarts the idle count from zero.
	 * onPause and onStop stop the countdown.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		
		clickEnabled = true;
		slideShow.startSlideShowTimer();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		slideShow.stopSlideShowTimer();
	}

	@Override
	public void setToolbarTitle(String s){
		super.setToolbarTitle(s);
	}

	/**
	 * Derives the tolerance and time-zone inputs from the stored settings and machine. The UTC
	 * value is used only when the machine's cekjamserver is "y": the settings value when
	 * utcdefault is "y", else the machine's own. An empty UTC or missing server settings skips the
	 * network, and only GPS decides what shows. Otherwise TimeDiffCheckTask starts on the primary
	 * URL, and its callbacks clear timeCheckRunning.
	 */
	public void refreshTimeCheck(boolean silent){
		if (timeCheckRunning == false){
			timeCheckRunning = true;
			
			int toleransi_waktu_server = 0;
			String cekJamServer = "";
			String UTC = "";
			
			Pengaturan pengaturan = Utils.getPengaturan(this);
			serverSettings = Utils.getPengaturanServer(this);
			if (pengaturan != null){
				toleransi_waktu_server = pengaturan.toleransi_waktu_server;
				Mesin mesin = Utils.getMesin(this);
				if (mesin != null){
					cekJamServer = mesin.cekjamserver;
					if (cekJamServer.equalsIgnoreCase("y")){
						if (mesin.utcdefault.equalsIgnoreCase("y")){
							UTC = pengaturan.utc;
						}
						else{
							UTC = mesin.utc;
						}
					}
					else{
						UTC = "";
					}
				}
			}
			// In silent mode with unchanged inputs, a visible error layout is left as it is, so an
			// earlier time error stays shown. Only when no error shows is the GPS state looked at
			// again.
			if (silent && lastCekJamServer.equalsIgnoreCase(cekJamServer) 
					&& lastToleransiServer == toleransi_waktu_server 
					&& lastUtc.equalsIgnoreCase(UTC)){
				if (errorLayout.getVisibility() == View.GONE){
					if (Utils.isGpsOK(MainActivity.this)){
						errorLayout.setVisibility(View.GONE);
						attendanceLayout.setVisibility(View.VISIBLE);
					}
					else{
						errorText.setText(getResources().getString(R.string.main_kesalahan_gps));
						findViewById(R.id.relativelayoutUtama).setVisibility(View.VISIBLE);
						attendanceLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.VISIBLE);
					}
				}
				
				timeCheckRunning = false;
			}
			else{
				// Stored before the request, so the next silent call with the same inputs skips
				// the server even if this request fails.
				lastCekJamServer = cekJamServer;
				lastToleransiServer = toleransi_waktu_server;
				lastUtc = UTC;
				if (UTC == null || UTC.equalsIgnoreCase("") || serverSettings == null){
					if (Utils.isGpsOK(MainActivity.this)){
						errorLayout.setVisibility(View.GONE);
						attendanceLayout.setVisibility(View.VISIBLE);
					}
					else{
						errorText.setText(getResources().getString(R.string.main_kesalahan_gps));
						findViewById(R.id.relativelayoutUtama).setVisibility(View.VISIBLE);
						attendanceLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.VISIBLE);
					}
					timeCheckRunning = false;
				}
				else{
					timeCheckTask = new TimeDiffCheckTask(serverSettings.url_checktimediff, UTC, toleransi_waktu_server, silent);
					timeCheckTask.execute(new Void[0]);
				}
			}
		}
	}

	/**
	 * Runs Utils.cekWarningBelumUpload every 30 s. An interrupt during sleep throws, and the catch
	 * sets the flag again so the loop ends. Any other exception ends the loop as well.
	 */
	class WarningCheckLoop implements Runnable {

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Utils.cekWarningBelumUpload();
					Thread.sleep(30000);
				} catch (Exception e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts a UI update every 500 ms, so the seconds shown lag the real clock by at most about
	 * half a second. Nothing is written before googleMap is set.
	 */
	class ClockUpdater implements Runnable {

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (googleMap != null) {
								try {								
									final Calendar calendar = Calendar.getInstance();
									final int hours = calendar.get(Calendar.HOUR_OF_DAY);
									final int minutes = calendar.get(Calendar.MINUTE);
									final int seconds = calendar.get(Calendar.SECOND);
									final String waktu = String.format("%02d:%02d:%02d", hours, minutes, seconds);

									// Subtracting and then adding one passes Calendar's own 1 to 7
									// day value, with Sunday as 1, to Utils.getHari.
									final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
									final String hari = Utils.getHari(MainActivity.this, dayOfWeek + 1);

									final int hariSekarang = calendar.get(Calendar.DAY_OF_MONTH);
									// Calendar months start at 0, so bulan + 1 gives 1 to 12 for
									// Utils.getBulan.
									final int bulan = calendar.get(Calendar.MONTH);
									final int tahun = calendar.get(Calendar.YEAR);

									// The day has no padding and the year is padded to four
									// digits, for example "5 <month name> 0987" for year 987.
									final String tanggal = String.format("%d %s %04d", hariSekarang, Utils.getBulan(MainActivity.this, bulan + 1), tahun);

									timeText.setText(waktu.toUpperCase());
									dayText.setText(hari.toUpperCase());
									dateText.setText(tanggal.toUpperCase());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					Thread.sleep(500);
				} catch (Exception e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reloads settings each call, so later changes take effect. With no settings, the portal
	 * button keeps its current visibility. With the map background on, the toolbar colors, icons,
	 * map style and animation follow Utils.malamHari, then Utils.soreHari, else the siang set.
	 */
	public void applySettingsUi(){
		settings = Utils.getPengaturan(this);
		
		if (settings != null){
			if (settings.mesin_tampilportal.equalsIgnoreCase("y")){
				portalButton.setVisibility(View.VISIBLE);
			}
			else{
				portalButton.setVisibility(View.GONE);
			}
		}

		Toolbar toolbar = findViewById(R.id.actionBar);
		RelativeLayout toolbarBackground = findViewById(R.id.toolbar_background);
		
		if (settings != null && settings.mesin_tampillatarpeta.equalsIgnoreCase("y")){
			shape.setVisibility(View.VISIBLE);
			toolbarBackground.setVisibility(View.VISIBLE);
			if (Utils.malamHari()){
				if (googleMap != null){
					googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_malam));
				}
				applyToolbarStyle(true);
				applyNightIcons();
				toolbar.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.warna_malam_toolbar));
				shape.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.warna_malam_latar));
				Utils.animateToolbar(toolbarBackground, R.drawable.animate_malam);
			}
			else{
				applyLightToolbar();
				applyDayIcons();
				if (Utils.soreHari()){
					if (googleMap != null){
						googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_sore));
					}
					toolbar.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.warna_sore_toolbar));
					shape.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.warna_sore_latar));
					Utils.animateToolbar(toolbarBackground, R.drawable.animate_sore);
				}
				else{
					if (googleMap != null){
						googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_normal));
					}
					toolbar.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.warna_siang_toolbar));
					shape.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.warna_siang_latar));
					Utils.animateToolbar(toolbarBackground, R.drawable.animate_siang);
				}
			}
			// INVISIBLE keeps the footer's space in the layout while the map background is shown.
			findViewById(R.id.linearLayoutFooter).setVisibility(View.INVISIBLE);
		}
		else{
			toolbarBackground.setVisibility(View.GONE);
			shape.setVisibility(View.GONE);
			toolbar.setBackgroundColor(Color.TRANSPARENT);
			
			// With the background off, an expanded map is collapsed so the main view is visible
			// again, back in its place and opaque.
			if (mapFragment != null){
				mainView.animate().cancel();
				mainView.setTranslationY(0);
				mainView.setAlpha(1);
				mainView.setVisibility(View.VISIBLE);
				MapUtils.setMapControlsEnabled(mapFragment, googleMap, false);
				mapExpanded = false;
			}
			
			applyToolbarStyle(false);
			findViewById(R.id.linearLayoutFooter).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * System.exit ends the whole process, not only this activity, so no lifecycle callbacks such
	 * as onDestroy are promised.
	 */
	public void exitApp() {
		System.exit(0);
	}

	/**
	 * True only when the map background is on, as set by applySettingsUi.
	 */
	public boolean isMapVisible(){
		return shape.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Posts local_utc and the current local time to url and reads "diff" from the JSON reply. diff
	 * and toleransi are treated as seconds. For example, diff -3725 with toleransi 60 gives sign
	 * "-", 3725 ≥ 60 and so status 2, shown as "-01:02:05": 3725/3600 = 1, (3725%3600)/60 = 2, and
	 * 125%60 = 5.
	 */
	public class TimeDiffCheckTask extends AsyncTask<Void, Void, JSONObject> {
		private String url;
		private String localUtc;
		private int toleransi;
		private boolean silent;
		
		public TimeDiffCheckTask(String URL, String utc, int tol, boolean s) {
			url = URL;
			localUtc = utc;
			toleransi = tol;
			silent = s;
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObject = null;
			
			// An empty URL yields null, which sends onPostExecute down the fallback path.
			if (!url.equalsIgnoreCase("")){
				try{
					JSONObject data = new JSONObject();
					data.put("local_utc", localUtc);
					data.put("local_time", Utils.getWaktu());
						
					OkHttpClient OkHttp = Utils.OkHttpInit();
						
					Request request = new Request.Builder()
							.url(url)
							.post(RequestBody.create(Consts.JSON, data.toString()))
					        .build();
						
					// A blocking call is fine because doInBackground already runs off the UI
					// thread.
					Response response = OkHttp.newCall(request).execute();
						
					// Any status other than 200 returns null, the same as a network failure.
					if(response.code() == HttpURLConnection.HTTP_OK){
						String hasil = response.body().string();
						response.body().close();
						return new JSONObject(hasil);
					}
					response.close();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject data) {
			if (!silent) showProgress(false);
			
			int status = 0;
			boolean success = true;
			String selisih = "";
			String tanda = "";
			long selisihik = 0;
			
			try {
				// Fallback order is the primary URL, then url_checktimediff_alt, then the built-in
				// default endpoint. A null result there counts as success with status 0, which
				// shows the internet error. A null from any other URL, or with no serverSettings,
				// shows nothing new. The returns skip the flag reset, so timeCheckRunning stays
				// true across the retries.
				if (data == null){
		            cancel(true);
		            // no answer: try the alternative server, then the default endpoint
		            if (serverSettings != null){
		            	if (url.equalsIgnoreCase(serverSettings.url_checktimediff)){
			            	timeCheckTask.cancel(true);
			            	timeCheckTask = new TimeDiffCheckTask(serverSettings.url_checktimediff_alt, localUtc, toleransi, silent);
							timeCheckTask.execute(new Void[0]);
							return;
			            }
			            else if (url.equalsIgnoreCase(serverSettings.url_checktimediff_alt)){
			            	timeCheckTask.cancel(true);
			            	timeCheckTask = new TimeDiffCheckTask("https://api.attendance.example/v321/etc/checktimediff", localUtc, toleransi, silent);
							timeCheckTask.execute(new Void[0]);
							return;
			            }
			            else if (url.equalsIgnoreCase("https://api.attendance.example/v321/etc/checktimediff")){
			                success = true;
			            }
			            else{
			                success = false;
			            }
		            }
		            else{
		                success = false;
		            }
		        }
				else if(data.has("diff")){
					long diff = data.getLong("diff");
					if (diff < 0){
						tanda = "-";
					}
					selisihik = Math.abs(diff);
					// Only a difference strictly below the tolerance passes. A difference equal to
					// toleransi counts as out of range.
					if (selisihik < toleransi){
						status = 1;
					}
					else{
						status = 2;
					}
				}
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			
			if (success){
				if (status != 0){									
					if (status == 2){
						// A difference of one day (86400 s) or more leaves selisih empty, so the
						// message shows no duration.
						if (selisihik < 86400){
							selisih = getResources().getString(R.string.main_selisih_waktu);
							selisih = "(" + selisih + " " + tanda + String.format("%02d:%02d:%02d", selisihik / 3600, (selisihik % 3600) / 60, (selisihik % 3600) % 60) + ")";
						}
						// Fills the message's "{{selisih_waktu}}" and "{{timezone_utc}}"
						// placeholders. The zone is the UTC string sent in the request.
						String msg = getResources().getString(R.string.main_kesalahan_jam_tanggal).replace("{{selisih_waktu}}", selisih).replace("{{timezone_utc}}", localUtc);
						errorText.setText(msg);
						findViewById(R.id.relativelayoutUtama).setVisibility(View.VISIBLE);
						attendanceLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.VISIBLE);
					}
					else{
						if (Utils.isGpsOK(MainActivity.this)){
							findViewById(R.id.relativelayoutUtama).setVisibility(View.VISIBLE);
							errorLayout.setVisibility(View.GONE);
							attendanceLayout.setVisibility(View.VISIBLE);
						}
						else{
							errorText.setText(getResources().getString(R.string.main_kesalahan_gps));
							findViewById(R.id.relativelayoutUtama).setVisibility(View.VISIBLE);
							attendanceLayout.setVisibility(View.GONE);
							errorLayout.setVisibility(View.VISIBLE);
						}
					}
				}
				else{
					errorText.setText(getResources().getString(R.string.main_kesalahan_internet));
					findViewById(R.id.relativelayoutUtama).setVisibility(View.VISIBLE);
					attendanceLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
				}
			}
			// A failed check, too, lets the buttons and a later check work again.
			clickEnabled = true;
			timeCheckRunning = false;
		}

		/**
		 * Clears both flags and hides the progress, so a cancelled check does not block later
		 * checks or taps.
		 */
		@Override
		protected void onCancelled() {
			clickEnabled = true;
			timeCheckRunning = false;
			if (!silent) showProgress(false);
		}
		
		/**
		 * A non-silent check hides the main, error and attendance layouts and shows only the
		 * progress view until onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			if (!silent){
				findViewById(R.id.relativelayoutUtama).setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				attendanceLayout.setVisibility(View.GONE);
				showProgress(true);
			}
		}
	}
	
	/**
	 * Uses the picasso field built in onCreate, so the request carries the bearer header from the
	 * interceptor. The logo stays GONE during loading and on error, and appears only when a load
	 * succeeds, cropped to a square of identificationresult_ukuran_icon.
	 */
	public void loadCompanyLogo(){
		try{
			companyLogo.setVisibility(View.GONE);
			int iconSize = (int)getResources().getDimension(R.dimen.identificationresult_ukuran_icon);
			
			RequestCreator creator = picasso.load("https://api.attendance.example/v321/perusahaan/logo/datacapture_app");
			creator.placeholder(R.drawable.nocompany);
			creator.noFade();
			creator.resize(iconSize, iconSize);
			creator.centerCrop();
			creator.error(R.drawable.nocompany);
			creator.into(companyLogo, new Callback(){
				@Override
				public void onSuccess(){
					companyLogo.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError(){
					companyLogo.setVisibility(View.GONE);
				}
	        });
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Implemented by locationListener, and optionally by whatever is stored in locationCallback.
	 * It receives each location together with the source value that LocationTracker reports.
	 */
	public interface LocationUpdateListener{
		public void onLocationUpdate(Location location, int source);
	}

}
