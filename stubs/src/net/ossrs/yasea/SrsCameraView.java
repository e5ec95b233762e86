// Stand-in for yasea (not served): SrsCameraView, the camera preview surface. A plain View here:
// there is no camera, so it shows nothing.
package net.ossrs.yasea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * yasea's camera view is a GLSurfaceView that renders the preview.
 */
public class SrsCameraView extends View {

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
