/*
 * Builds a dialog pinned to the top of the screen once, in the constructor, and finds its text
 * field and two buttons. Each button requires non-empty text, passes it to onSubmit with a flag
 * saying whether the gallery button was pressed, and then dismisses the dialog. Every dismissal,
 * whether from a submit or a cancel, reaches onDismiss through the dismiss listener, so onSubmit
 * is always followed by onDismiss.
 */
package com.ixlebex.idolinkz;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

/**
 * Top-anchored dialog for writing a post, sent as text only or with a picture from the gallery.
 * The text goes to the caller through NewPostCallback.
 */
public class NewPostPopup {

    private Activity activity;
    private DialogPlus dialog;
    /**
     * May be null; every callback call is guarded by a null check.
     */
    private NewPostCallback callback;

    private EditText postMessage;
    public NewPostPopup(final Activity activity, final NewPostCallback callback){
        this.activity = activity;

        this.callback = callback;

        // Cancelable, so closing with back or an outside tap still fires onDismiss.
        dialog = DialogPlus.newDialog(activity)
                .setContentHolder(new ViewHolder(R.layout.dialog_new_post))
                .setCancelable(true)
                .setGravity(android.view.Gravity.TOP)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        if(callback != null ){
                            callback.onDismiss();
                        }
                    }
                })
                .create();

        // Lookups happen after create(), once the content view exists.
        postMessage = (EditText)dialog.findViewById(R.id.postMessage);

        View postButton =  dialog.findViewById(R.id.postButton);
        View galleryButton = dialog.findViewById(R.id.galleryButton);

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked, so whitespace-only text such as "  " (length 2) is
                // accepted.
                if(postMessage.getText().length() > 0) {
                    if (callback != null) {
                        callback.onSubmit(postMessage.getText().toString(), false);
                    }
                    // Dismissing after onSubmit means the caller sees onSubmit before onDismiss.
                    dialog.dismiss();
                }else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Post can not be empty", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(postMessage.getText().length() > 0) {
                    if (callback != null) {
                        // Text is required here too; true tells the caller the post should include
                        // a picture from the gallery.
                        callback.onSubmit(postMessage.getText().toString(), true);
                    }
                    dialog.dismiss();
                }else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Post can not be empty", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    public void show(){
        // Exceptions from show() are printed and swallowed, so the dialog can fail to appear
        // without the caller knowing.
        try{
            dialog.show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    public interface NewPostCallback{
        void onSubmit(String post, boolean fromGallery);
        void onDismiss();
    }
}
