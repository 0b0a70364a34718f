// Stand-in for android-gif-drawable's GifImageView: the real AAR's native library is built for
// devices only and fails under Robolectric, so this view shows its image as a still picture.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
