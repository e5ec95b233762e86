// Stand-in for android-gif-drawable's GifDrawable: the library's native GIF decoder can't load under
// Robolectric, so this shows the first frame of the GIF as a plain bitmap, without animation.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(decode(assets, assetName));
    }

    private static android.graphics.Bitmap decode(AssetManager assets, String assetName) throws IOException {
        try (InputStream in = assets.open(assetName)) {
            // Data that cannot be decoded gives a null bitmap here, while the library throws
            // GifIOException instead.
            return BitmapFactory.decodeStream(in);
        }
    }
}
