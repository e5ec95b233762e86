/*
 * Renders CommentModel rows with author, date, avatar, emoticon text, optional image, like state
 * and count, plus delete and inline edit controls. Row state lives on the models: the edit overlay
 * shows while a comment's edited flag is set, and the edit, close and upload buttons change model
 * fields and call notifyDataSetChanged so getView redraws every row from them. Deleting, liking
 * and submitting an edit are handed to the CommentCallback with the row position. Picking an image
 * takes two steps: the upload button remembers the comment and starts a gallery chooser, and the
 * host activity must forward its onActivityResult here so the picked Uri lands on that comment.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.CommentCallback;
import com.ixlebex.idolinkz.Helper;
import com.ixlebex.idolinkz.IdolinkzSingleton;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.CommentModel;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

    /**
     * Request code given to the chooser and matched in onActivityResult; results for other codes
     * are ignored there.
     */
    private static final int SELECT_PICTURE = 5;
    private Context context;
    private LayoutInflater mLayoutInflater;
    private ArrayList<CommentModel> comments;
    private CommentCallback mCallback;
    /**
     * Set by the upload button; onActivityResult attaches the picked image to this comment, since
     * the result arrives later with no row reference.
     */
    private CommentModel currentComment;

    public CommentAdapter(Context context, ArrayList<CommentModel> comments, CommentCallback callback)
    {
        this.context = context;
        this.comments = comments;
        this.mCallback = callback;
        // The inflater is fetched once here, so the context must already be usable when the
        // adapter is built.
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return comments.size();
    }

    @Override
    public Object getItem(int i)
    {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // The first time a row view is inflated its children are looked up once and stored in the
        // tag; recycled views read them back from the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.comment_item, null);
            viewHolder.username = (TextView) view.findViewById(R.id.username);
            viewHolder.date = (TextView) view.findViewById(R.id.date);
            viewHolder.image = (ImageView) view.findViewById(R.id.image);
            viewHolder.text = (TextView) view.findViewById(R.id.text);
            viewHolder.textImage = (ImageView) view.findViewById(R.id.textImage);
            viewHolder.iconDelete = (ImageView) view.findViewById(R.id.deleteIcon);
            viewHolder.likeText = (TextView) view.findViewById(R.id.likeText);
            viewHolder.likeNum = (TextView) view.findViewById(R.id.likeNum);
            viewHolder.editText = (TextView) view.findViewById(R.id.editText);
            viewHolder.overlayView = view.findViewById(R.id.overlayView);
            viewHolder.editLayout = (LinearLayout) view.findViewById(R.id.editLayout);
            viewHolder.editTextBox = (EditText) view.findViewById(R.id.editET);
            viewHolder.uploadLayout = (FrameLayout) view.findViewById(R.id.uploadImgLayout);
            viewHolder.uploadImage = (ImageView) view.findViewById(R.id.uploadImage);
            viewHolder.uploadImgCloseBtn = (ImageView) view.findViewById(R.id.removeImage);
            viewHolder.updateBtn = (Button) view.findViewById(R.id.submitBtn);
            viewHolder.uploadBtn = (ImageView) view.findViewById(R.id.uploadBtn);
            viewHolder.closeBtn = (Button) view.findViewById(R.id.cancelBtn);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final CommentModel comment = comments.get(position);
        if (comment != null)
        {

            final ViewHolder finalHolder = viewHolder;

            // Visibility is set in both branches because a recycled view still carries the
            // previous row's state.
            if (comment.isCurrentlyEdited()){
                finalHolder.overlayView.setVisibility(View.VISIBLE);
                finalHolder.editLayout.setVisibility(View.VISIBLE);
            } else {
                finalHolder.overlayView.setVisibility(View.GONE);
                finalHolder.editLayout.setVisibility(View.GONE);
            }

            // Name and date are set even when empty, so a recycled row never keeps the previous
            // row's text.
            viewHolder.username.setText(comment.getUsername());
            viewHolder.date.setText(comment.getDate());
            // An empty URL still goes through Glide with a null model, so Glide takes over the
            // recycled ImageView instead of leaving the previous request on it.
            if (comment.getUserImageUrl().length() != 0) {
                Glide
                        .with(context)
                        .load(comment.getUserImageUrl())
                        .into(viewHolder.image);
            } else {
                Glide
                        .with(context)
                        .load((String) null)
                        .into(viewHolder.image);
            }
            if (comment.getComment().length() != 0) {
                final TextView messageTextView = finalHolder.text;
                // This Drawable.Callback ties animated emoticon drawables to the message view:
                // invalidations redraw it, and scheduled frames run on its handler.
                finalHolder.text.setText(IdolinkzSingleton.getSmiledText(context, comment.getComment(), new Drawable.Callback() {
                    @Override
                    public void invalidateDrawable(Drawable who) {
                        messageTextView.invalidate();
                    }

                    @Override
                    public void scheduleDrawable(Drawable who, Runnable what,
                                                 long when) {
                        // when is an uptime timestamp, so subtracting the current uptime gives a
                        // delay; when 5000 at uptime 4900 posts the frame 100 ms later.
                        messageTextView.postDelayed(what, when - SystemClock.uptimeMillis());
                    }

                    @Override
                    public void unscheduleDrawable(Drawable who, Runnable what) {
                        messageTextView.removeCallbacks(what);
                    }
                }));
                // Prefills the inline editor so editing starts from the current text.
                finalHolder.editTextBox.setText(comment.getComment());
            }
            // The attached image is shown only when its path is non-empty; otherwise it is hidden
            // so a recycled row doesn't show an earlier image.
            if (comment.getCommentImage().length() != 0){
                finalHolder.textImage.setVisibility(View.VISIBLE);
                Glide
                        .with(context)
                        .load(comment.getCommentImage())
                        .into(finalHolder.textImage);
            } else {
                finalHolder.textImage.setVisibility(View.GONE);
            }

            if (comment.isDeletable()){
                finalHolder.iconDelete.setVisibility(View.VISIBLE);
                finalHolder.iconDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletion needs a confirmation; the callback then gets the position
                        // captured when this row was bound, and the list is not changed here.
                        new AlertDialog.Builder(context)
                                .setTitle("Delete Comment")
                                .setMessage("Do you really want to delete this comment?")
                                .setIcon(0)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (mCallback != null) {
                                            mCallback.onDelete(position);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                });
            } else {
                viewHolder.iconDelete.setVisibility(View.GONE);
            }

            if (comment.isEditable()){
                finalHolder.editText.setVisibility(View.VISIBLE);
                finalHolder.editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flags this comment and redraws all rows, so the next getView shows the
                        // overlay and editor for it.
                        comment.setCurrentlyEdited(true);
                        notifyDataSetChanged();
                    }
                });
            } else {
                finalHolder.editText.setVisibility(View.GONE);
            }

            if (comment.isLiked()){
                finalHolder.likeText.setText("Unlike");
            } else {
                finalHolder.likeText.setText("Like");
            }

            // The count appears as "(n)" only above zero, so 3 shows "(3)"; zero hides the count
            // view.
            int likeNum = comment.getLikeNum();
            if (likeNum > 0) {
                finalHolder.likeNum.setVisibility(View.VISIBLE);
                finalHolder.likeNum.setText(getLikeNumText(likeNum));
            } else {
                finalHolder.likeNum.setVisibility(View.GONE);
            }

            finalHolder.likeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null) {
                        // The callback gets the wanted new state, the opposite of the current
                        // flag; the model isn't changed here, so the label flips only after the
                        // caller updates it and refreshes.
                        mCallback.onCommentLike(position, !comment.isLiked());
                    }
                }
            });

            finalHolder.closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the edit flag and redraws, which hides the overlay and editor on the
                    // next getView.
                    comment.setCurrentlyEdited(false);
                    notifyDataSetChanged();
                }
            });

            finalHolder.uploadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Must be stored before the chooser opens, because onActivityResult uses it to
                    // find the comment.
                    currentComment = comment;
                    openGallery();
                }
            });

            finalHolder.uploadImgCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears both the Uri and the stored path, so the next getView also keeps the
                    // preview hidden.
                    finalHolder.uploadLayout.setVisibility(View.GONE);
                    comment.setImageUri(null);
                    comment.setImagePath("");
                }
            });

            finalHolder.updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String newComment = finalHolder.editTextBox.getText().toString();
                    // Empty text is ignored: nothing is closed and the callback is not called.
                    if (mCallback != null && newComment.length() > 0) {
                        // Simulated clicks first drop any picked image and close the editor,
                        // resetting the model; the callback then gets the new text with an empty
                        // image path.
                        finalHolder.uploadImgCloseBtn.performClick();
                        finalHolder.closeBtn.performClick();
                        mCallback.onEditSubmitted(position, newComment, "");
                    }
                }
            });

            // With a picked Uri, the preview is decoded from the media store's file path, which is
            // then saved on the model; if decoding returns null, the preview and the path stay as
            // they were.
            if (comment.getImageUri() != null) {
                finalHolder.uploadLayout.setVisibility(View.VISIBLE);
                Bitmap imageBitmap = getBitmap(comment.getImageUri());
                if (imageBitmap != null) {
                    finalHolder.uploadImage.setImageBitmap(imageBitmap);
                    comment.setImagePath(getPath(comment.getImageUri()));
                }
            } else {
                finalHolder.uploadLayout.setVisibility(View.GONE);
            }

        }

        return view;
    }

    private String getLikeNumText(int num) {
        return "(" + num + ")";
    }

    private void openGallery(){
        if (context != null) {
            // The context is cast to an Activity to start the chooser for a result, so this
            // adapter must be built with an Activity.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            ((Activity)context).startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with this request code is handled; a cancelled pick leaves the
        // comment as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                currentComment.setImageUri(selectedImageUri);
                // Redraws so getView picks up the new Uri and shows the preview.
                notifyDataSetChanged();
            }
        }
    }

    private Bitmap getBitmap(Uri uri){
        // Asks the content resolver for the DATA column, the item's file path, and decodes that
        // file through Helper.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = context.getContentResolver().query(uri,
                filePathColumn, null, null, null);
        // Only the first row is read, since the Uri names a single item.
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String filePath = cursor.getString(columnIndex);
        cursor.close();

        Bitmap bitmapImage = Helper.getBitmapFromFile(filePath);

        return bitmapImage;
    }

    private String getPath(Uri uri) {
        String path = null;
        if (uri != null){
            String[] projection = { MediaStore.Images.Media.DATA };
            // managedQuery leaves the cursor's lifecycle to the Activity, which is why it is not
            // closed here.
            Cursor cursor = ((Activity)context).managedQuery(uri, projection, null, null, null);
            if(cursor != null){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            } else {
                // Without a cursor, the path part of the Uri itself is used.
                path = uri.getPath();
            }
        }

        return path;
    }

    /**
     * Holds each row's child views, found once per inflated view, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        protected TextView username;
        protected TextView date;
        protected ImageView image;
        protected TextView text;
        protected ImageView textImage;
        protected ImageView iconDelete;
        protected TextView likeText;
        protected TextView likeNum;
        protected TextView editText;
        protected View overlayView;
        protected LinearLayout editLayout;
        protected EditText editTextBox;
        protected FrameLayout uploadLayout;
        protected ImageView uploadImage;
        protected ImageView uploadImgCloseBtn;
        protected Button updateBtn;
        protected ImageView uploadBtn;
        protected Button closeBtn;
    }

}
