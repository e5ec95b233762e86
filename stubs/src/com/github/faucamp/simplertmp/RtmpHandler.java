// Stand-in for yasea's simplertmp (not served): RtmpHandler, which carries RTMP connection events
// to its listener. The stand-in connects nowhere, so no event is sent.
package com.github.faucamp.simplertmp;

import java.io.IOException;
import java.net.SocketException;

public class RtmpHandler {

    public interface RtmpListener {

        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }

    /**
     * It is kept but never called; the library's RtmpHandler is an Android Handler that holds the
     * listener weakly and posts each event to it.
     */
    private final RtmpListener mListener;

    public RtmpHandler(RtmpListener listener) {
        mListener = listener;
    }
}
