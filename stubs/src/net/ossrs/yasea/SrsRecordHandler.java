// Stand-in for yasea (not served): SrsRecordHandler, which carries MP4 recording events to its
// listener. The stand-in records nothing, so no event is sent.
package net.ossrs.yasea;

import java.io.IOException;

public class SrsRecordHandler {

    public interface SrsRecordListener {

        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }

    private final SrsRecordListener mListener;

    public SrsRecordHandler(SrsRecordListener listener) {
        mListener = listener;
    }
}
