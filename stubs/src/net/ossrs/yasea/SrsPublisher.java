// Stand-in for yasea (not served): SrsPublisher, the camera + RTMP publisher. It keeps the state it
// is put in (camera, filter, publish url, record/encode flags) but opens no camera and connects
// nowhere, so its handlers get no events.
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;

public class SrsPublisher {

    private final SrsCameraView mCameraView;
    private SrsEncodeHandler mHandler;
    private RtmpHandler mRtmpHandler;
    private SrsRecordHandler mRecordHandler;

    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mOutputWidth;
    private int mOutputHeight;
    private boolean mHdMode;
    private boolean mHardEncoder;
    private int mCameraId;
    private int mScreenOrientation;
    private MagicFilterType mFilterType = MagicFilterType.NONE;

    private boolean mCameraStarted;
    private boolean mEncoding;
    private boolean mRecordPaused;
    private String mRtmpUrl;

    public SrsPublisher(SrsCameraView view) {
        mCameraView = view;
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        mHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        mRtmpHandler = handler;
    }

    public void setRecordHandler(SrsRecordHandler handler) {
        mRecordHandler = handler;
    }

    public void setPreviewResolution(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void setOutputResolution(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setVideoHDMode() {
        mHdMode = true;
    }

    public void switchToHardEncoder() {
        mHardEncoder = true;
    }

    public void switchCameraFace(int id) {
        mCameraId = id;
    }

    public boolean switchCameraFilter(MagicFilterType type) {
        mFilterType = type;
        // This stub always returns true, while yasea returns what the camera view answers when it
        // is given the filter.
        return true;
    }

    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    public void startCamera() {
        mCameraStarted = true;
    }

    public void startPublish(String rtmpUrl) {
        mRtmpUrl = rtmpUrl;
        mEncoding = true;
    }

    public void stopPublish() {
        mRtmpUrl = null;
        mEncoding = false;
    }

    public void stopEncode() {
        mEncoding = false;
    }

    public void pauseRecord() {
        mRecordPaused = true;
    }

    public void resumeRecord() {
        mRecordPaused = false;
    }

    public void stopRecord() {
        // This stub only clears the pause flag, while yasea's stopRecord also finishes the MP4
        // file, which this stub never writes.
        mRecordPaused = false;
    }
}
