/*
 * Runs Robolectric UI tests over account screens: the More page, the own profile and its posts,
 * friend and follow lists, profile editing and password change. Each test logs in, launches an
 * activity, clicks views and asserts on started intents, toasts, dialogs and list contents,
 * polling with waitFor until async server results land. The fixture account has two posts, so
 * posting one makes three. Helpers at the bottom share the list layout, picture picking and form
 * filling.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.config.Constants;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestCase {

    /**
     * Created on the Robolectric application context; used after editing to read back the profile
     * the server stored.
     */
    private final UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication());

    @Test
    public void morePageShowsAccountAndOpensItsScreens() {
        logIn("alice", "alice123");
        MainActivity main = launch(MainActivity.class, new Intent());

        // The profile menu item opens the More page in place, so the test waits for its settings
        // list to appear.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_profile);
        waitFor("the More page", () -> main.findViewById(R.id.list_setting) != null);
        assertEquals("Alice", ((TextView) main.findViewById(R.id.nama_user)).getText().toString());
        assertEquals("120", ((TextView) main.findViewById(R.id.ket)).getText().toString());
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.list_setting);
        // A RecyclerView makes its view holders only after a measure and layout, so without these
        // calls findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);

        // Row 0 does not start an app screen; it opens the top-up URL as an ACTION_VIEW intent.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent topUp = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, topUp.getAction());
        assertEquals(Constants.TOP_UP_URL, topUp.getDataString());
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own intent.
        assertEquals(EditProfileActivity.class.getName(), clickAndGetStarted(main, rows, 1));
        assertEquals(SettingsActivity.class.getName(), clickAndGetStarted(main, rows, 2));
        settle();
        main.findViewById(R.id.llProfile).performClick();
        Intent own = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), own.getComponent().getClassName());
        // Opens the started intent for real to check that the own cover image loads.
        ImageView cover = (ImageView) launch(ActivityProfile.class, own).findViewById(R.id.coverImage);
        waitFor("the own cover", () -> cover.getDrawable() != null);
    }

    @Test
    public void ownProfileListsOwnPostsAndPublishesANewPost() {
        logIn("alice", "alice123");
        ActivityProfile profile = launch(ActivityProfile.class, new Intent());
        RecyclerView posts = ownPosts(profile);
        assertEquals("Alice", ((TextView) profile.findViewById(R.id.nama_user)).getText().toString());

        profile.findViewById(R.id.postTimeLine).performClick();
        ((EditText) profile.findViewById(R.id.postMessage)).setText("Hello from my profile");
        profile.findViewById(R.id.postButton).performClick();

        // The count goes from 2 to 3 only after the list is fetched again, and the new post is
        // expected first, at position 0.
        waitFor("the new post from the refetch", () -> posts.getAdapter().getItemCount() == 3);
        posts.measure(0, 0);
        // Laid out again because the new item has no view holder until the next layout.
        posts.layout(0, 0, 1000, 5000);
        assertEquals("Hello from my profile",
                ((TextView) posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void ownProfilePublishesAPostWithAPicture() {
        logIn("alice", "alice123");
        ActivityProfile profile = launch(ActivityProfile.class, new Intent());
        RecyclerView posts = ownPosts(profile);

        profile.findViewById(R.id.postTimeLine).performClick();
        ((EditText) profile.findViewById(R.id.postMessage)).setText("A picture from my profile");
        pickPicture(profile, R.id.galleryButton);

        waitFor("the new post from the refetch", () -> posts.getAdapter().getItemCount() == 3);
        posts.measure(0, 0);
        posts.layout(0, 0, 1000, 5000);
        // A post with a picture shows its textImage view.
        assertEquals(View.VISIBLE, posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textImage).getVisibility());
    }

    @Test
    public void likeAndCommentOnOwnPost() {
        logIn("alice", "alice123");
        ActivityProfile profile = launch(ActivityProfile.class, new Intent());
        ownPosts(profile).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.likeIcon).performClick();

        // The count changes in the view straight away, before any server reply.
        assertEquals("3", firstLikeCount(profile));
        // A freshly launched profile loads the posts again, so a 3 there shows the like reached
        // the server.
        waitFor("the like stored on the server", () -> "3".equals(firstLikeCount(launch(ActivityProfile.class, new Intent()))));
        ownPosts(profile).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.commentIcon).performClick();
        // The comment screen is started for a result, and the tapped post travels in the
        // timeline_data extra.
        Intent comments = Shadows.shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        TimelineModel post = comments.getParcelableExtra("timeline_data");
        // Post 101 is the first own post, and it must now carry the like set above.
        assertEquals(101, post.getID());
        assertTrue(post.isLiked());
    }

    @Test
    public void profileButtonsOpenFriendFollowerAndFollowingLists() {
        logIn("alice", "alice123");
        ActivityProfile profile = launch(ActivityProfile.class, new Intent());

        // openFrom launches whichever activity the button started; firstRowName then finds
        // followList inside the given view.
        assertEquals("Bobby", firstRowName(openFrom(profile, R.id.friendButton).findViewById(R.id.container)));
        assertEquals("Sakura", firstRowName(openFrom(profile, R.id.followerButton).findViewById(R.id.followList)));
        Activity following = openFrom(profile, R.id.followingButton);
        assertEquals(FollowingActivity.class, following.getClass());
        ListView list = (ListView) following.findViewById(R.id.followList);
        waitFor("who alice follows", () -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void editProfileSavesFieldsPhotoAndCover() throws Exception {
        logIn("alice", "alice123");
        EditProfileActivity edit = launch(EditProfileActivity.class, new Intent());
        EditText title = (EditText) edit.findViewById(R.id.editTitle);
        // The form is filled from the server, so the test waits until the title has text before it
        // edits anything.
        waitFor("the form", () -> title.getText().length() > 0);
        // A user picks after the old pictures have loaded; here their loads are stopped instead.
        Glide.clear(edit.findViewById(R.id.userImage));
        Glide.clear(edit.findViewById(R.id.coverImage));
        assertEquals("Bandung", ((EditText) edit.findViewById(R.id.editCity)).getText().toString());

        title.setText("Ally");
        pickPicture(edit, R.id.userImage);
        pickPicture(edit, R.id.coverImage);
        edit.findViewById(R.id.btnSaving).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the uploads", () -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Going back after saving has to return RESULT_OK together with the new photo URL.
        edit.onBackPressed();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
        String photoUrl = Shadows.shadowOf(edit).getResultIntent().getStringExtra("photo_url");
        assertTrue(photoUrl, photoUrl.contains("/media/uploads/"));

        // The callback runs later, off this stack, so the result goes through a final holder that
        // the waitFor below polls.
        AtomicReference<UserModel> stored = new AtomicReference<>();
        session.fetchData(session.getUserAsModel().getId(), edit, new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(UserModel userData) {
                stored.set(userData);
            }

            @Override
            public void onFailed(String message) {
            }
        });
        waitFor("the profile", () -> stored.get() != null);
        assertEquals("Ally", stored.get().getNickname());
        assertEquals(photoUrl, stored.get().getImageUrl());
        assertTrue(stored.get().getCoverUrl().contains("/media/uploads/"));
        ImageView cover = (ImageView) launch(ActivityProfile.class, new Intent()).findViewById(R.id.coverImage);
        waitFor("the own cover", () -> cover.getDrawable() != null);
    }

    @Test
    public void changePasswordFromSettingsRefusesMismatchAndWrongOldPassword() {
        logIn("alice", "alice123");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.changePassword).performClick();
        ChangePasswordActivity change = launch(ChangePasswordActivity.class, Shadows.shadowOf(settings).getNextStartedActivity());

        ((CheckBox) change.findViewById(R.id.passwordVisibilityToggle)).setChecked(true);
        assertNull(((EditText) change.findViewById(R.id.edit_new_password)).getTransformationMethod());
        submitPasswords(change, "alice123", "secret99", "secret98");
        // A mismatch is caught on the device, so its toast is there at once with no waitFor.
        assertEquals("Confirm new password doesn't match", ShadowToast.getTextOfLatestToast());
        submitPasswords(change, "wrong", "secret99", "secret99");
        // A wrong old password is only known after a server reply, so this needs waitFor.
        waitFor("the refusal", () -> "The old password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        submitPasswords(change, "alice123", "secret99", "secret99");
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the way back", change::isFinishing);

        // Logging in with the new password must lead to MainActivity, which proves the change was
        // stored.
        assertEquals(MainActivity.class.getName(), logIn("alice", "secret99").getComponent().getClassName());
    }

    /**
     * Clicks a row of an already laid-out list and returns the class name of the activity it
     * started.
     */
    private static String clickAndGetStarted(Activity activity, RecyclerView rows, int position) {
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Turns the started intent's class name into a class by reflection and launches it, so the
     * caller gets the real next screen.
     */
    private static Activity openFrom(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            // An unknown class fails the test instead of being declared by every caller.
            throw new AssertionError(e);
        }
    }

    /**
     * Goes through ownPosts, so it also waits for two posts and lays the list out again before
     * reading position 0.
     */
    private static String firstLikeCount(ActivityProfile profile) {
        return ((TextView) ownPosts(profile).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.likeNum)).getText().toString();
    }

    /**
     * Waits for exactly two items, the fixture's own posts, so it cannot be used after a new post
     * has been added.
     */
    private static RecyclerView ownPosts(ActivityProfile profile) {
        RecyclerView posts = (RecyclerView) profile.findViewById(R.id.timelineList);
        waitFor("own posts", () -> posts.getAdapter().getItemCount() == 2);
        posts.measure(0, 0);
        posts.layout(0, 0, 1000, 5000);
        return posts;
    }

    /**
     * getView(0, null, rows) builds the first row straight from the adapter, with no need to lay
     * out the ListView.
     */
    private static String firstRowName(View list) {
        ListView rows = (ListView) list.findViewById(R.id.followList);
        waitFor("the list", () -> rows.getAdapter().getCount() > 0);
        View row = rows.getAdapter().getView(0, null, rows);
        return ((TextView) row.findViewById(R.id.friendName)).getText().toString();
    }

    /**
     * Stands in for the image picker: it clicks the view, takes the chooser intent, and returns a
     * 40x30 PNG as the picked picture.
     */
    private static void pickPicture(Activity activity, int imageId) {
        activity.findViewById(imageId).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // The view id goes into the URI, so the photo and the cover picked in one test get
        // separate streams.
        Uri picture = Uri.parse("content://media/external/images/media/" + imageId);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The stream is registered before the result is delivered, since the activity may open the
        // URI as soon as it gets the result.
        Shadows.shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        Shadows.shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /**
     * Fills the old, new and confirm fields in that order, then presses the change button.
     */
    private static void submitPasswords(ChangePasswordActivity change, String old, String fresh, String confirm) {
        ((EditText) change.findViewById(R.id.edit_cur_password)).setText(old);
        ((EditText) change.findViewById(R.id.edit_new_password)).setText(fresh);
        ((EditText) change.findViewById(R.id.edit_confirm_password)).setText(confirm);
        change.findViewById(R.id.changePassBtn).performClick();
    }
}
