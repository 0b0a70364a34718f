/*
 * Identifies a Pegawai record by keypad PIN, barcode camera, NFC tag or RFID key code, then opens
 * the next screen for enrollment or identification. Which scanners are active comes from the first
 * row of the pengaturan content provider. Every input path ends in findPegawaiByPin or
 * findPegawaiByScan, which query the pegawai provider and pass a match to openNextScreen.
 * openNextScreen picks the next activity from the task and masukkeluar extras, forwards the extras
 * with the Pegawai's nama and id, and finishes this screen. A shared acceptingScan flag admits one
 * lookup at a time: each source clears it before looking up, and paths that find no match or skip
 * the lookup set it again. A 20-second idle timer, restarted by key presses, scans and camera
 * buttons, backs out of the screen, while a PinLookupTask shows the name matching the PIN as it is
 * typed.
 */
package com.galvinor.datacapture.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Pegawai;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._OnClickListener;

import app.scan.CameraScanner;
import app.scan.NfcScanActivity;

import java.util.Date;

public class GetId extends NfcScanActivity {
    /**
     * Created only when barcode scanning is enabled, and only once the posted Runnable in onCreate
     * runs, so it is null until then and stays null on screens without barcode scanning; the
     * switch-camera button and openNextScreen check it for null.
     */
    public CameraScanner cameraHelper;
    /**
     * Receives scan values from the app-wide RFID device; it is set only when NFC or RFID is
     * enabled and the device was connected during onCreate, and it is detached again in onDestroy.
     */
    private Handler mainHandler;
    private Context context;
    /**
     * The launching Intent's extras, read for task, masukkeluar and alert; openNextScreen adds
     * keys to this same Bundle and forwards all of it to the next activity.
     */
    private Bundle extras;

    private LinearLayout previewLayout;
    private FrameLayout previewFrame;
    private SurfaceView surfaceView;
    private ImageView flashlightButton, switchCameraButton;
    private TextView pinDisplay, nameText, pinHintText;
    private RelativeLayout pinLayout, cameraLayout;
    /**
     * The most recent live-name lookup; onPinKey marks the previous one cancelled before starting
     * another, so an older, slower query cannot overwrite the name shown for a newer PIN.
     */
    private PinLookupTask pinLookupTask;
    private Snackbar pegawaiNotFoundSnackbar, sampleNotFoundSnackbar;

    private boolean nfcEnabled, rfidEnabled, barcodeEnabled, freeCameraChoice;
    /**
     * Gate shared by every input source: it is cleared before a lookup starts and set again when a
     * lookup finds nothing, so a second scan or OK press arriving meanwhile is dropped.
     */
    private boolean acceptingScan;
    /**
     * Last barcode value that was looked up; together with lastScanTime (milliseconds) it drops
     * repeats of the same code within 2 seconds.
     */
    private String lastScanned;
    private long lastScanTime;

    /**
     * Idle timer; cancelTimeout tolerates null because no timer exists until restartTimeout first
     * runs.
     */
    private CountDownTimer timeoutTimer;
    private void cancelTimeout () {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * function is "ok", "add", "clear" or "clear-all", and number is used only by "add". After the
     * edit, every call, "ok" included, restarts the idle timer, starts a live-name lookup for the
     * resulting text and switches between the camera and keypad views.
     */
    private void onPinKey (String function, String number) {

        restartTimeout();

        String pin = pinDisplay.getText().toString();
        if (function.equalsIgnoreCase("ok")) {

            findPegawaiByPin(pin);

        } else if (function.equalsIgnoreCase("add")) {

            // Caps the PIN at 20 characters: a 19-character PIN accepts one more digit, and later
            // "add" calls leave it unchanged.
            if (pin.length() < 20) {
                pin = pin + number;
                pinDisplay.setText(pin);
            }

        } else if (function.equalsIgnoreCase("clear")) {

            // Removes only the last character; on an empty PIN nothing happens.
            if (pin.length() > 0) {
                pinDisplay.setText(pin.subSequence(0, pin.length() - 1));
            }

        } else if (function.equalsIgnoreCase("clear-all")) {

            pinDisplay.setText("");

        }

        // markCancelled only stops the old task's onPostExecute from touching nameText; its query
        // still runs to the end.
        if (pinLookupTask != null) {
            pinLookupTask.markCancelled();
        }

        pinLookupTask = new PinLookupTask(pinDisplay.getText().toString());
        pinLookupTask.execute();

        // The hint is visible only while the PIN is empty.
        if (pinDisplay.getText().toString().equalsIgnoreCase("")) {
            pinHintText.setVisibility(View.VISIBLE);
        } else {
            pinHintText.setVisibility(View.INVISIBLE);
        }

        // With barcode scanning, an empty PIN shows the camera; the first typed digit hides the
        // camera and its buttons, and clearing back to empty brings them back, with the flashlight
        // shown only under freeCameraChoice when the camera in use reports "belakang".
        if (barcodeEnabled) {
            if (pinDisplay.getText().toString().equalsIgnoreCase("")) {

                cameraLayout.setVisibility(View.VISIBLE);
                pinLayout.setVisibility(View.INVISIBLE);

                if (freeCameraChoice) {
                    switchCameraButton.setVisibility(View.VISIBLE);
                    if (cameraHelper.kamera_digunakan.equalsIgnoreCase("belakang")) {
                        flashlightButton.setVisibility(View.VISIBLE);
                    } else {
                        flashlightButton.setVisibility(View.GONE);
                    }
                } else {
                    switchCameraButton.setVisibility(View.GONE);
                    flashlightButton.setVisibility(View.GONE);
                }
            } else {
                cameraLayout.setVisibility(View.INVISIBLE);
                pinLayout.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.GONE);
                flashlightButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Replaces any running timer with a fresh 20000 ms one whose 1000 ms ticks do nothing, so only
     * onFinish matters: it plays a sound and backs out through onToolbarBack. Example: a last key
     * press at 10 s ends the screen at 30 s unless another press or scan restarts the count.
     */
    private void restartTimeout () {

        cancelTimeout();
        timeoutTimer = new CountDownTimer(20000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Utils.playDelay(R.raw.proses_dibatalkan);
                onToolbarBack();
            }

        }.start();
    }

    /**
     * NFC tag keys are handled only when NFC is enabled and the gate is open; closing the gate
     * first drops any tag that arrives during the lookup.
     */
    @Override
    protected void onTagScanned(String tagKey) {
        super.onTagScanned(tagKey);

        if (nfcEnabled && acceptingScan) {
            acceptingScan = false;
            findPegawaiByScan(tagKey);
        }
    }

    /**
     * Key codes are treated as RFID input, under the same gate as NFC tags, and only when RFID is
     * enabled.
     */
    @Override
    protected void onKeyCodeScanned(String keyCode) {
        super.onKeyCodeScanned(keyCode);

        if (rfidEnabled && acceptingScan) {
            acceptingScan = false;
            findPegawaiByScan(keyCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Pengaturan pengaturan;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_id);

        // The gate starts open so the first input of any kind is accepted.
        acceptingScan = true;

        RelativeLayout relativeLayoutRoot = findViewById(R.id.relativeLayoutRoot);

        // Both snackbars are built once and shown again by the lookup methods on each miss.
        pegawaiNotFoundSnackbar = Snackbar.make(relativeLayoutRoot, getResources().getString(R.string.getid_pegawai_tidak_ditemukan), Snackbar.LENGTH_SHORT);
        sampleNotFoundSnackbar = Snackbar.make(relativeLayoutRoot, getResources().getString(R.string.getid_sample_tidak_ditemukan), Snackbar.LENGTH_SHORT);

        extras = getIntent().getExtras();
        boolean showAlert = false;
        findViewById(R.id.alert).setVisibility(View.GONE);
        // The alert shows only for a non-empty alert extra; showAlert also suppresses the sound
        // for "m" and "k" further down.
        if (extras.getString("alert") != null && ! extras.getString("alert").equalsIgnoreCase("")) {
            showAlert = true;
        }
        if (showAlert) {
            ((TextView)findViewById(R.id.alert)).setText(extras.getString("alert"));
            findViewById(R.id.alert).setVisibility(View.VISIBLE);
        }

        // task 1 is enrollment, task 2 is identification
        if (extras.getInt("task") == 0) {
            // Bundle.getInt returns 0 for an absent key, so a missing task extra also ends the
            // screen here.
            Utils._finish(this);
        }
        // Identification accepts only masukkeluar "m", "k" or "portalpegawai", ignoring case; any
        // other value, or none, ends the screen. Putting the constant first keeps a null extra
        // from throwing.
        if (extras.getInt("task") == _Face.TASK_IDENTIFICATION) {
            if (
                      ! "m".equalsIgnoreCase(extras.getString("masukkeluar"))
                    &&
                      ! "k".equalsIgnoreCase(extras.getString("masukkeluar"))
                    &&
                      ! "portalpegawai".equalsIgnoreCase(extras.getString("masukkeluar"))
            ) {
                Utils._finish(this);
            }
        }

        context = this;
        // All four flags start false, so if the settings provider returns no rows, only the PIN
        // keypad is used.
        nfcEnabled = false;
        rfidEnabled = false;
        barcodeEnabled = false;
        freeCameraChoice = false;

        flashlightButton = findViewById(R.id.flashlight);
        flashlightButton.setVisibility(View.GONE);
        flashlightButton.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {

                restartTimeout();

                // The tag holds the action of the next click: a tag of "on" asks the camera for
                // flash and flips the tag to "off", and the next click does the opposite.
                if (((String) flashlightButton.getTag()).equalsIgnoreCase("on")) {
                    flashlightButton.setTag("off");
                    cameraHelper.setFlashCamera(true);
                } else {
                    flashlightButton.setTag("on");
                    cameraHelper.setFlashCamera(false);
                }

            }
        });

        // Only the first settings row is read; the cursor is closed whether or not it held rows.
        Cursor cursorPengaturan = context.getContentResolver().query(
                Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), null, null, null, null
        );

        if (cursorPengaturan != null && cursorPengaturan.getCount() > 0) {
            cursorPengaturan.moveToNext();

            pengaturan = Pengaturan.fromCursor(cursorPengaturan);

            // Each scanner flag is true only when its column is "y", ignoring case.
            rfidEnabled = pengaturan.pemindai_rfid.equalsIgnoreCase("y");
            nfcEnabled = pengaturan.pemindai_nfc.equalsIgnoreCase("y");
            barcodeEnabled = pengaturan.pemindai_barcode.equalsIgnoreCase("y");

            // freeCameraChoice requires barcode scanning, so it can never be true without a
            // camera.
            freeCameraChoice = barcodeEnabled && pengaturan.kamera_opsi.equalsIgnoreCase("bebas");

            if (barcodeEnabled) {
                // At start the flashlight is shown only when the configured camera is "belakang";
                // a null column leaves it hidden.
                if (pengaturan.kamera_digunakan != null && pengaturan.kamera_digunakan.equalsIgnoreCase("belakang")) {
                    flashlightButton.setVisibility(View.VISIBLE);
                }
            }

        }
        if (cursorPengaturan != null) {
            cursorPengaturan.close();
        }

        switchCameraButton = findViewById(R.id.tukarkamera);
        switchCameraButton.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (cameraHelper != null) {

                    restartTimeout();

                    // Resetting the tag makes the next flashlight click ask for flash on after the
                    // switch.
                    flashlightButton.setTag("on");

                    cameraHelper.switchCameraRearFront();
                    // After switching, the flashlight button follows the camera now in use: shown
                    // for "belakang", hidden otherwise.
                    if (cameraHelper.kamera_digunakan.equalsIgnoreCase("belakang")) {
                        flashlightButton.setVisibility(View.VISIBLE);
                    } else {
                        flashlightButton.setVisibility(View.GONE);
                    }

                }
            }
        });

        // The toolbar title depends on whether any scanner is enabled or only PIN entry remains.
        if (nfcEnabled || rfidEnabled || barcodeEnabled) {
            prepareToolbar(
                    getResources().getString(R.string.activity_getid_pemindai)
            );
        } else {
            prepareToolbar(
                    getResources().getString(R.string.activity_getid_input_pin)
            );
        }

        // Exceptions here are only printed, so a failing badge or sound does not stop the rest of
        // onCreate.
        try {
            if (extras.getInt("task") == _Face.TASK_ENROLLMENT) {

                setToolbarBadge(
                        getResources().getColor(R.color.colorBlue),
                        getResources().getString(R.string.enrollment_task)
                );
                Utils.play(R.raw.proses_pendaftaran_sampel_wajah);

            } else if (extras.getInt("task") == _Face.TASK_IDENTIFICATION)  {

                // "m" and "k" each show their own background and badge colour; their sound plays
                // only when no alert is displayed.
                if ("m".equalsIgnoreCase(extras.getString("masukkeluar"))) {

                    View background = findViewById(R.id.backgroundMasuk);
                    background.setVisibility(View.VISIBLE);

                    setToolbarBadge(getResources().getColor(R.color.colorGreen), getResources().getString(R.string.identification_absen_masuk));
                    if (! showAlert) {
                        Utils.play(R.raw.proses_absen_masuk);
                    }
                } else if ("k".equalsIgnoreCase(extras.getString("masukkeluar"))) {

                    View background = findViewById(R.id.backgroundKeluar);
                    background.setVisibility(View.VISIBLE);

                    setToolbarBadge(getResources().getColor(R.color.colorRed), getResources().getString(R.string.identification_absen_keluar));
                    if (! showAlert) {
                        Utils.play(R.raw.proses_absen_keluar);
                    }
                } else if ("portalpegawai".equalsIgnoreCase(extras.getString("masukkeluar"))) {
                    // "portalpegawai" gets a badge but no background and no sound.
                    setToolbarBadge(getResources().getColor(R.color.colorBlack), getResources().getString(R.string.identification_portalpegawai));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        nameText = findViewById(R.id.textView_nama);
        pinHintText = findViewById(R.id.textview_pin_hint);

        pinDisplay = findViewById(R.id.textview_pin);

        // Each digit key appends its digit through onPinKey "add"; these listeners do not consult
        // the gate.
        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "1");
            }
        });

        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "2");
            }
        });

        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "3");
            }
        });

        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "4");
            }
        });

        findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "5");
            }
        });

        findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "6");
            }
        });

        findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "7");
            }
        });

        findViewById(R.id.button8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "8");
            }
        });

        findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "9");
            }
        });

        findViewById(R.id.button0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("add", "0");
            }
        });

        // A tap removes one character, a long press clears everything; returning true consumes the
        // long press so the tap does not also fire.
        findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinKey("clear", "");
            }
        });

        findViewById(R.id.button_clear).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                onPinKey("clear-all", "");
                return true;
            }
        });

        findViewById(R.id.button_ok).setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                // OK closes the gate before the lookup; while it is closed, for example during a
                // scan's lookup, presses are ignored.
                if (acceptingScan) {
                    acceptingScan = false;
                    onPinKey("ok", "");
                }
            }
        });

        // An empty lastScanned means no barcode is being held for duplicate suppression.
        lastScanned = "";

        pinLayout = findViewById(R.id.relativeLayoutPin);
        cameraLayout = findViewById(R.id.relativeLayoutCamera);
        previewLayout = findViewById(R.id.linearLayoutPreview);

        if (barcodeEnabled) {

            if (freeCameraChoice) {
                switchCameraButton.setVisibility(View.VISIBLE);
            } else {
                switchCameraButton.setVisibility(View.GONE);
            }

            pinLayout.setVisibility(View.INVISIBLE);
            cameraLayout.setVisibility(View.VISIBLE);

            previewFrame = findViewById(R.id.preview);
            surfaceView = findViewById(R.id.surfaceView);

            // the square camera view takes the height left beside the toolbar and the keypad
            int toolbarHeight = (int) getResources().getDimension(R.dimen.toolbar_height);
            // Four rows of keys, each key size plus its margin on both sides; the cast applies to
            // one row before multiplying by 4.
            int listButtonPanelHeight = (int) (getResources().getDimension(R.dimen.getid_button_pin_size) + (getResources().getDimension(R.dimen.getid_button_pin_margin) * 2)) * 4;
            int pinDisplayHeight = (int) (getResources().getDimension(R.dimen.getid_display_pin_height) + getResources().getDimension(R.dimen.getid_display_pin_margin_bottom));

            // Half the height left after the toolbar, keypad and PIN display. Example: screen
            // 1280, toolbar 112, key 120 with margin 8 giving 544, display 100: (1280 - 112 - 544
            // - 100) / 2 = 262.
            int totalCameraHeight = (App.SCREEN_HEIGHT - toolbarHeight - listButtonPanelHeight - pinDisplayHeight) / 2;

            // Continuing the example with a preview margin of 10: 100 + 262 - 10 = 352, used for
            // both height and width so the camera area is square.
            int cameraHeight = (int) (pinDisplayHeight + totalCameraHeight - getResources().getDimension(R.dimen.getid_margin_camera_preview));
            cameraLayout.getLayoutParams().height = cameraHeight;
            cameraLayout.getLayoutParams().width = cameraHeight;

            int previewWidth = cameraHeight;
            // The preview is 4:3 over the square width: 352 × 1.333333 truncates to 469.
            int previewHeight = (int) (cameraHeight * 1.333333F);

            previewFrame.getLayoutParams().height = previewHeight;

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
            // A negative top margin of half the overflow centres the taller preview in the square:
            // (469 - 352) × -1 / 2 = -58 with Java's truncating division; without a status bar the
            // margin is 0.
            if (Utils.getTopStatusBarHeight(this) == 0) {
                marginLayoutParams.topMargin = 0;
            } else {
                marginLayoutParams.topMargin = ( (previewHeight - previewWidth) * -1 ) / 2;
            }

            // Posting defers camera creation to a later message on this thread's looper, after
            // onCreate has returned; until it runs, cameraHelper is null.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    cameraHelper = new CameraScanner(null, context, previewFrame, surfaceView, new CameraScanner.ResultListener() {
                        @Override
                        public void onResult(String result) {
                            if (acceptingScan) {

                                acceptingScan = false;

                                restartTimeout();

                                // the same code scanned again within 2 seconds is ignored
                                if (! lastScanned.equalsIgnoreCase("")) {

                                    // The 2-second window counts from the last lookup. Example:
                                    // code "A1" missed at 0 ms and scanned again at 1500 ms is
                                    // ignored; at 2500 ms lastScanned is cleared and "A1" is
                                    // looked up again.
                                    Date now = new Date();
                                    if (now.getTime() - lastScanTime > 2000L) {
                                        lastScanned = "";
                                    }

                                }

                                // The comparison ignores case, so "abc" after "ABC" counts as a
                                // repeat.
                                if (! result.equalsIgnoreCase(lastScanned)) {
                                    App.mainActivity.secondarySoundPlayer.playSound(R.raw.beep);
                                    // Barcode values are matched against the pin column, the same
                                    // query as a typed PIN.
                                    findPegawaiByPin(result);

                                    lastScanned = result;
                                    lastScanTime = (new Date()).getTime();

                                } else {
                                    // A repeat reopens the gate with no beep and no lookup, and
                                    // lastScanTime is not moved.
                                    acceptingScan = true;
                                }
                            }
                        }
                    });
                }
            });

        } else {
            // Without barcode scanning only the keypad is shown, with its hint.
            cameraLayout.setVisibility(View.INVISIBLE);
            pinLayout.setVisibility(View.VISIBLE);

            pinHintText.setVisibility(View.VISIBLE);
        }

        TextView nfcRfidText = findViewById(R.id.textview_nfc_rfid);
        nfcRfidText.setText("");

        String MetodeNFC = getResources().getString(R.string.nfc);
        String MetodeRFID = getResources().getString(R.string.rfid);

        // The label lists the enabled methods; with both, the two strings are joined by " | ".
        if (nfcEnabled) nfcRfidText.setText(MetodeNFC);
        if (rfidEnabled) {
            if (nfcRfidText.getText().toString().equalsIgnoreCase("")) {
                nfcRfidText.setText(MetodeRFID);
            } else {
                nfcRfidText.setText(MetodeNFC + " | " + MetodeRFID);
            }
        }

        restartTimeout();
        // The RFID handler is installed only if the device is connected at this moment, and only
        // for NFC or RFID.
        if ( (nfcEnabled || rfidEnabled) && App.mainActivity.rfidDevice != null && App.mainActivity.rfidDevice.connected) {

            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only messages with what 1 are scans; their obj is turned into the scan value
                    // with String.valueOf, and other messages go to default handling.
                    if (msg.what != 1) {
                        super.handleMessage(msg);
                    } else {

                        if (acceptingScan) {

                            acceptingScan = false;
                            App.mainActivity.secondarySoundPlayer.playSound(R.raw.beep);
                            findPegawaiByScan(String.valueOf(msg.obj));

                        }
                    }
                }
            };

            if (App.mainActivity.rfidDevice != null) {
                App.mainActivity.rfidDevice.setHandler(mainHandler);
            }

        }

    }

    /**
     * Stopping the timer keeps it from calling onToolbarBack after destruction, and detaching the
     * handler stops the device from posting to this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            cancelTimeout();

            mainHandler = null;
            if (App.mainActivity.rfidDevice != null) {
                App.mainActivity.rfidDevice.setHandler(null);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    /**
     * Used both by the toolbar and by the idle timer; the timer is cancelled before finishing.
     */
    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        cancelTimeout();
        finish();

    }

    /**
     * Runs on the calling (main) thread, and the caller has already closed the gate.
     * sqlEscapeString quotes the value and doubles embedded quotes, for example 12'3 becomes
     * '12''3'. Only the first matching row is used. On a miss the gate reopens, a sound plays, the
     * PIN display shakes and the snackbar shows.
     */
    public void findPegawaiByPin (String pin) {

        Pegawai pegawai = null;

        Cursor cursor = getContentResolver().query(
                Uri.parse("content://com.galvinor.datacapture.provider/pegawai"), null, " pin = " + DatabaseUtils.sqlEscapeString(pin), null, null
        );
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                pegawai = Pegawai.fromCursor(cursor);
            }
            cursor.close();
        }

        if (pegawai != null) {

            openNextScreen(pegawai);

        } else {

            acceptingScan = true;
            Utils.play(R.raw.pegawai_tidak_ditemukan);

            Animation animation = AnimationUtils.loadAnimation(GetId.this, R.anim.shake_leftright);
            pinDisplay.startAnimation(animation);

            pegawaiNotFoundSnackbar.show();

        }

    }

    /**
     * Like findPegawaiByPin but matches the pemindai column, restarts the idle timer itself, and
     * does not shake the PIN display on a miss.
     */
    public void findPegawaiByScan (String scan) {

        restartTimeout();

        // Null or empty scan values are ignored without a query, and the gate opens again.
        if (scan == null || scan.equalsIgnoreCase("")) {
            // The gate must reopen here, or the screen would accept no further input until the
            // timeout.
            acceptingScan = true;
            return;
        }

        Pegawai pegawai = null;
        Cursor cursor = getContentResolver().query(
                Uri.parse("content://com.galvinor.datacapture.provider/pegawai"), null, " pemindai = " + DatabaseUtils.sqlEscapeString(scan), null, null
        );
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                pegawai = Pegawai.fromCursor(cursor);
            }
            cursor.close();
        }

        if (pegawai != null) {

            openNextScreen(pegawai);

        } else {

            acceptingScan = true;
            Utils.play(R.raw.pegawai_tidak_ditemukan);
            pegawaiNotFoundSnackbar.show();
        }

    }

    /**
     * Chooses the next activity and leaves i null when none applies, in which case this screen
     * stays open. Enrollment always goes to Enrollment. For identification, "portalpegawai" goes
     * to PortalPegawai; other values need face samples and then branch on the location check.
     */
    public void openNextScreen (Pegawai pegawai) {

        Intent i = null;

        if (extras.getInt("task") == _Face.TASK_ENROLLMENT) {

            i = new Intent(GetId.this, Enrollment.class);

        } else  if (extras.getInt("task") == _Face.TASK_IDENTIFICATION)  {

            if ("portalpegawai".equalsIgnoreCase(extras.getString("masukkeluar"))) {

                i = new Intent(GetId.this, PortalPegawai.class);
                // PortalPegawai also receives idpegawai on the Intent itself, before the shared
                // extras are attached below.
                i.putExtra("idpegawai", pegawai.id);

            } else {

                // The Pegawai id is appended to the provider path; at least one returned row is
                // needed to continue.
                Cursor cursorSample = context.getContentResolver().query(
                        Uri.parse("content://com.galvinor.datacapture.provider/facesamplepegawairandom/" + String.valueOf(pegawai.id)), null, null, null, null
                );

                if (cursorSample != null && cursorSample.getCount() > 0) {
                    // isLokasiSesuai decides between the reason and identification screens and the
                    // wrong-location screens.
                    boolean lokasiBenar = Utils.isLokasiSesuai(context, pegawai.id);
                    if (lokasiBenar) {

                        extras.putString("konfirmasi", "");
                        // The masukkeluar value is lowercased and wrapped in % for LIKE, so "M"
                        // becomes '%m%' and matches any tampilsaat containing m, ignoring its
                        // case.
                        Cursor cursor = context.getContentResolver().query(
                                Uri.parse("content://com.galvinor.datacapture.provider/alasanmasukkeluar"), null, " lower(tampilsaat) LIKE " + DatabaseUtils.sqlEscapeString("%" + extras.getString("masukkeluar").toLowerCase() + "%") + " ", null,null
                        );
                        if (cursor != null && cursor.getCount() > 0) {

                            // Any matching reason rows send the flow to ProfilPegawai.
                            i = new Intent(GetId.this, ProfilPegawai.class);
                            cursor.close();

                        } else {
                            i = new Intent(GetId.this, Identification.class);

                            // With no reasons to choose from, Identification gets reason id 0 and
                            // an empty reason text.
                            extras.putInt("idalasanmasukkeluar", 0);
                            extras.putString("alasanmasukkeluar", "");
                            if (cursor != null) cursor.close();
                        }

                    } else {

                        // LokasiSalah is the default; if reading the settings fails, the exception
                        // is printed and this choice stands.
                        i = new Intent(GetId.this, LokasiSalah.class);
                        try {
                            Cursor cursor = context.getContentResolver().query(
                                    Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), null, null, null, null
                            );
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToNext();
                                Pengaturan pengaturan = Pengaturan.fromCursor(cursor);
                                // A settings value of "t" switches to
                                // LokasiSalahTidakBolehAbsenDiLuarArea.
                                if (pengaturan.gps_perbolehkan_absen_diluar_area.equalsIgnoreCase("t")) {
                                    i = new Intent(context, LokasiSalahTidakBolehAbsenDiLuarArea.class);
                                }
                            }
                            if (cursor != null) cursor.close();
                        } catch (Exception x) {
                            x.printStackTrace();
                        }

                    }
                    // waktu is added on both location branches, but not when samples are missing.
                    extras.putString("waktu", Utils.getWaktu());

                } else {
                    // Without face samples, the gate reopens and the user can try again on this
                    // screen.
                    acceptingScan = true;

                    Utils.play(R.raw.maaf_sampel_wajah_tidak_ditemukan);
                    sampleNotFoundSnackbar.show();
                }

                if (cursorSample != null) {
                    cursorSample.close();
                }

            }

        }

        if (i != null) {

            // Before leaving, the timer is stopped and the camera released, so neither outlives
            // the hand-off.
            cancelTimeout();

            if (cameraHelper != null) {
                cameraHelper.forceCloseCamera();
            }

            extras.putString("nama", pegawai.nama);
            extras.putInt("idpegawai", pegawai.id);

            // All extras, including the original task, masukkeluar and alert, go to the next
            // activity together with nama and idpegawai.
            i.putExtras(extras);

            Utils._startActivity(this, i);
            Utils._finish(this);
        }

    }

    /**
     * Background version of the PIN query, used only to show the matching name while typing; it
     * never opens the next screen.
     */
    public class PinLookupTask extends AsyncTask<String, Integer, Pegawai> {

        private String pin;
        private boolean cancelled = false;

        public PinLookupTask (String pin) {
            this.pin = pin;
        }

        public void markCancelled () {
            cancelled = true;
        }

        /**
         * The varargs are ignored; the PIN comes from the constructor.
         */
        @Override
        protected Pegawai doInBackground(String... strings) {

            Pegawai pegawai = null;

            Cursor cursor = getContentResolver().query(
                    Uri.parse("content://com.galvinor.datacapture.provider/pegawai"), null, " pin = " + DatabaseUtils.sqlEscapeString(pin), null, null
            );
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    pegawai = Pegawai.fromCursor(cursor);
                }
                cursor.close();
            }

            return pegawai;

        }

        @Override
        protected void onPostExecute(Pegawai pegawai) {

            // A task superseded by a newer keypress leaves nameText alone; otherwise a miss clears
            // the name.
            if (cancelled) return;

            if (pegawai != null) {
                nameText.setText(pegawai.nama);
            } else {
                nameText.setText("");
            }

        }

    }

}
