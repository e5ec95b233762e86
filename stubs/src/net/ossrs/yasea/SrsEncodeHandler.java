// Stand-in for yasea (not served): SrsEncodeHandler, which carries encoder events to its listener.
// The stand-in encodes nothing, so no event is sent.
package net.ossrs.yasea;

public class SrsEncodeHandler {

    public interface SrsEncodeListener {

        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }

    private final SrsEncodeListener mListener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        mListener = listener;
    }
}
