// Stand-in for GiraffePlayer (not served): the live video player of a room. It keeps its settings
// and the url it was asked to play, but connects nowhere, so no info or completion event fires.
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.res.Configuration;

public class GiraffePlayer {

    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    private final Activity activity;
    private boolean isLive;
    private String scaleType;
    private long defaultRetryTime;
    private boolean showNavIcon = true;
    private String url;
    private boolean playing;
    private OnInfoListener onInfoListener;
    private Runnable onComplete;

    public GiraffePlayer(Activity activity) {
        this.activity = activity;
    }

    public void live(boolean isLive) {
        this.isLive = isLive;
    }

    public void setScaleType(String scaleType) {
        this.scaleType = scaleType;
    }

    public void setDefaultRetryTime(long defaultRetryTime) {
        this.defaultRetryTime = defaultRetryTime;
    }

    public void setShowNavIcon(boolean showNavIcon) {
        this.showNavIcon = showNavIcon;
    }

    public void play(String url) {
        this.url = url;
        playing = true;
    }

    public void onInfo(OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
    }

    public void onComplete(Runnable onComplete) {
        this.onComplete = onComplete;
    }

    public void onResume() {
        playing = url != null;
    }

    public void onPause() {
        playing = false;
    }

    /**
     * This stub leaves the body empty, while the library lays the player out again for the new
     * orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDestroy() {
        playing = false;
        onInfoListener = null;
        onComplete = null;
    }
}
