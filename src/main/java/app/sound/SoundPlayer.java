/*
 * Plays short sounds through one MediaPlayer at a time. Each play call releases the previous
 * player before creating a new one, so a new sound cuts off any sound still playing.
 */
package app.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;

import java.io.File;

public class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private Context context;
    private MediaPlayer player;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared; the following start()
     * then throws, and the exception is caught and printed.
     */
    public void playSound(int res) {
        try {
            if (player != null)
                this.player.release();
            this.player = MediaPlayer.create(this.context, res);
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays only while App.isVisible is true; otherwise it does nothing.
     */
    public void playSoundIfVisible(int sound) {
        if (App.isVisible)
            playSound(sound);
    }

    /**
     * Plays the file at Utils.getVoicePath(no, false). Returns true only when the file exists and
     * playback has started, and false when it is missing or an error occurs.
     */
    public boolean playVoiceFile(int no) {
        try {
            File file = new File(Utils.getVoicePath(no, false));
            if (file.exists()) {
                if (this.player != null)
                    this.player.release();
                this.player = MediaPlayer.create(this.context, Uri.parse(file.toString()));
                this.player.start();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Releases the held player but leaves the field pointing to it.
        if (this.player != null)
            this.player.release();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }
}
