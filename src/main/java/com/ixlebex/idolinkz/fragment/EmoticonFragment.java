/*
 * Shows a grid of emoticon bitmaps loaded from the app's assets and forwards each tap to a
 * listener. newInstance stores the listener in a static field and the index in the arguments
 * bundle. onCreate captures the activity, and onCreateView inflates the layout, decodes all images
 * at once and binds them to an EmoticonAdapter. A tapped cell's position is passed back with its
 * bitmap.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.adapter.EmoticonAdapter;

import java.io.InputStream;

public class EmoticonFragment extends Fragment {

    /**
     * Receives the position of the tapped cell and the bitmap decoded for that position.
     */
    public interface EmoticonInterface {
        public void selectedEmoticon(int index, Bitmap emoticon);
    }

    /**
     * Image files are named 1.png to 54.png, so this count must match the number of files in the
     * emoticons asset folder.
     */
    private static final int NO_OF_EMOTICONS = 54;

    private View rootView;
    private Activity parentActivity;
    private ProgressBar progressLoader;
    /**
     * Static, so it is shared by every instance. Each newInstance call overwrites it, and the most
     * recent listener receives taps from all instances.
     */
    private static EmoticonInterface mCallback;

    private Fragment selfFragment;
    private int index;
    private Bitmap[] emoticons;

    /**
     * The callback is stored statically, not in the bundle, because an interface instance cannot
     * be put in the arguments Bundle.
     */
    public static EmoticonFragment newInstance(int index, EmoticonInterface callback) {
        mCallback = callback;
        EmoticonFragment emoticonFragm = new EmoticonFragment();

        // Supply index as an argument.
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        emoticonFragm.setArguments(bundle);

        return emoticonFragm;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("index");
        }

        // Captured here because readEmoticons and the adapter, both run from onCreateView, need it
        // for assets and context.
        parentActivity = getActivity();
        selfFragment = this;
    }

    /**
     * Stores index so onCreate can restore it when the fragment is recreated.
     */
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate layout
        rootView = inflater.inflate(R.layout.fragment_emoticon, container, false);
        // Runs after inflation because it looks up views inside rootView.
        initialize();

        return rootView;
    }

    private void initialize() {
        progressLoader = (ProgressBar) rootView.findViewById(R.id.progressLoader);
        // Hidden at once because the images are decoded synchronously on this thread before the
        // grid is shown.
        progressLoader.setVisibility(View.GONE);
        initializeEmoticonView();
    }

    private void initializeEmoticonView() {
        // The array must be filled before the adapter is built, because the adapter receives it
        // directly.
        readEmoticons();

        GridView emoticonView = (GridView) rootView.findViewById(R.id.emoticon_gridview);

        EmoticonAdapter adapter = new EmoticonAdapter(parentActivity, emoticons, new EmoticonAdapter.KeyClickListener() {
            @Override
            public void keyClickedIndex(int index) {
                // The adapter's index is used directly as the array index, so cell 0 returns the
                // bitmap decoded from 1.png.
                if(mCallback != null) mCallback.selectedEmoticon(index, emoticons[index]);
            }
        });
        emoticonView.setAdapter(adapter);
    }


    private void readEmoticons() {
        emoticons = new Bitmap[NO_OF_EMOTICONS];
        // Files are numbered from 1, so slot i loads (i + 1).png: i = 0 gives "1.png" and i = 53
        // gives "54.png".
        for (short i=0; i<NO_OF_EMOTICONS; i++) {
            emoticons[i] = getImage((i + 1) + ".png");
        }
    }

    /**
     * If the asset cannot be opened, the exception is printed and the stream stays null.
     * BitmapFactory.decodeStream then returns null, so that slot of the array holds null.
     */
    private Bitmap getImage(String path) {
        AssetManager mngr = parentActivity.getAssets();
        InputStream in = null;

        try {
            in = mngr.open("emoticons/" + path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Bitmap temp = BitmapFactory.decodeStream(in, null, null);
        return temp;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
