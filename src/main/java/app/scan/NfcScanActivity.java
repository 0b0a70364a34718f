/*
 * A base activity that gathers scanned codes from two sources: NFC tags delivered through
 * foreground dispatch, and key events. A tag's id becomes a lowercase hex string without spaces
 * and goes to onTagScanned. Key presses whose names end in a single letter or digit build up a
 * string until ENTER, which goes to onKeyCodeScanned. Dispatch is enabled in onResume and disabled
 * in onPause, and its pendingIntent targets this same activity with SINGLE_TOP, so tags arrive in
 * onNewIntent. In the base versions both hooks beep through App.mainActivity; onTagScanned also
 * sets its ready flag, which onCreate clears.
 */
package app.scan;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NfcScanActivity extends _AppCompatActivity {

    /**
     * scannedCode collects characters since the last ENTER, and lastCode keeps the last string
     * completed by ENTER.
     */
    protected String scannedCode, lastCode;
    protected PendingIntent pendingIntent;
    protected NfcAdapter nfcAdapter;

    /**
     * Matches whole key names with exactly one word character after the prefix: KEYCODE_A gives
     * "A" and KEYCODE_7 gives "7", while KEYCODE_ENTER or KEYCODE_SHIFT_LEFT do not match.
     */
    private static final Pattern keyCodePattern = Pattern.compile("KEYCODE_(\\w)");

    private void handleNfcIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // Handles only the three NFC discovery actions; the hex of the tag id loses its spaces
            // and is lowercased before being passed on.
            onTagScanned(Utils.getHex(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)).replace(" ", "").toLowerCase());
        }
    }

    /**
     * A hook for subclasses; the base version ignores the code.
     */
    protected void onTagScanned(String code){
        MainActivity mainActivity = App.mainActivity;
        if (mainActivity != null) {
            mainActivity.ready = true;
            mainActivity.secondarySoundPlayer.playSound(R.raw.beep);
        }
    }

    protected void onKeyCodeScanned(String code){
        MainActivity mainActivity = App.mainActivity;
        if (mainActivity != null) {
            mainActivity.secondarySoundPlayer.playSound(R.raw.beep);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity mainActivity = App.mainActivity;
        if (mainActivity != null)
            mainActivity.ready = false;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (this.nfcAdapter != null) {
            // SINGLE_TOP routes the dispatch to the running instance's onNewIntent instead of
            // starting a new activity.
            Intent target = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Mutable (FLAG_MUTABLE), so that the dispatch can fill in the tag's extras.
            this.pendingIntent = PendingIntent.getActivity(this, 0, target, PendingIntent.FLAG_MUTABLE);
        }
        scannedCode = "";
        lastCode = "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Android's name for the key, such as "KEYCODE_5" for keyCode KEYCODE_5.
        final String code = KeyEvent.keyCodeToString(keyCode);
        // With keys 1, 2, 3 then ENTER, lastCode becomes "123" and scannedCode is reset. ENTER
        // with nothing typed passes "".
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            lastCode = scannedCode;
            scannedCode = "";
            onKeyCodeScanned(lastCode);
        } else {
            Matcher matcher = keyCodePattern.matcher(code);
            if (matcher.matches())
                scannedCode += matcher.group(1);
        }
        // The event still goes to the superclass, so default key handling is kept.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // Replaces the stored intent so that later getIntent() calls return this tag's intent.
        setIntent(newIntent);
        handleNfcIntent(newIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Android requires foreground dispatch to be disabled before the activity leaves the
        // foreground, matching the enable in onResume.
        if (this.nfcAdapter != null) {
            this.nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.nfcAdapter != null) {
            // With null filters and tech lists, every tag is dispatched to this activity as
            // ACTION_TAG_DISCOVERED.
            this.nfcAdapter.enableForegroundDispatch(this, this.pendingIntent, null, null);
        }
    }
}
