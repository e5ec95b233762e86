/*
 * Drives the timeline screens of MainActivity under Robolectric, logged in as alice, and checks
 * each change against what a later refresh or re-fetch shows. openTimelineTab, or the
 * social-screen test itself, must run first: it sets main and tab, and the list, row, pull and
 * text helpers all search inside tab. Comment screens are opened for a result and launched
 * separately, then handBack delivers their result to main so the timeline's counts can be checked.
 * bobComments changes data over HTTP behind the app's back, and the test then refreshes the screen
 * to see it. Loading is asynchronous, so the checks that follow a load wait through waitFor
 * instead of asserting at once.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlebex.idolinkz.fragment.MyTimeLineFragment;
import com.ixlebex.idolinkz.fragment.TimelineFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TimelineJobsTest extends AppTestCase {

    /**
     * The activity under test; its shadow yields the intents it started, which are popped one at a
     * time.
     */
    private MainActivity main;
    /**
     * Root view of the fragment whose lists the helpers read; it is null until openTimelineTab or
     * the social-screen test assigns it.
     */
    private View tab;

    @Test
    public void timelineTabShowsNewsAndPostsAndPullRefreshes() {
        openTimelineTab();
        // The news list must hold exactly three items here, although openTimelineTab only waited
        // for at least one.
        assertEquals(3, list(R.id.recyclerview).getAdapter().getItemCount());
        assertEquals("Sakura tops the weekly chart", text(row(R.id.recyclerview, 0), R.id.judul));
        // Clicking a news row starts the in-app browser, and the news URL travels in the "url"
        // extra.
        row(R.id.recyclerview, 0).performClick();
        Intent news = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("http://www.newsportal.example/news/detail/1", news.getStringExtra("url"));
        assertEquals("Can't wait for Sakura's live tonight!", text(row(R.id.timelineList, 0), R.id.text));
        assertEquals("2", text(row(R.id.timelineList, 0), R.id.commentNum));

        // Bob comments over HTTP, so the screen knows nothing of it until a refresh; the count
        // should go from 2 to 3.
        bobComments(101, "Count me in");
        pull(R.id.swipe_refresh_layout_timeline);

        // The reload is asynchronous, so the new count is polled rather than asserted straight
        // after the pull.
        waitFor("the refreshed count", () -> "3".equals(text(row(R.id.timelineList, 0), R.id.commentNum)));
    }

    @Test
    public void textPostIsStoredAndEmptyPostRefused() {
        openTimelineTab();
        tab.findViewById(R.id.postTimeLine).performClick();
        // Pressing post while the message is empty must only show a toast, so the list stays at
        // two posts.
        main.findViewById(R.id.postButton).performClick();
        assertEquals("Post can not be empty", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.postMessage)).setText("Hello timeline");
        main.findViewById(R.id.postButton).performClick();

        // The count goes from 2 to 3, and the new post is expected at position 0, ahead of the
        // older ones.
        waitFor("the new post in the list", () -> list(R.id.timelineList).getAdapter().getItemCount() == 3);
        assertEquals("Hello timeline", text(row(R.id.timelineList, 0), R.id.text));
        // A post without a picture hides its image view.
        assertEquals(View.GONE, row(R.id.timelineList, 0).findViewById(R.id.textImage).getVisibility());
    }

    @Test
    public void picturePostUploadsThenPostsWithTheFile() throws Exception {
        openTimelineTab();
        tab.findViewById(R.id.postTimeLine).performClick();
        ((EditText) main.findViewById(R.id.postMessage)).setText("Look at this");
        assertEquals(View.VISIBLE, main.findViewById(R.id.galleryButton).getVisibility());
        // No further click follows: the wait below relies on the screen uploading and posting once
        // the chooser answers with a picture.
        main.findViewById(R.id.galleryButton).performClick();
        answerGallery(main);

        waitFor("the new post in the list", () -> list(R.id.timelineList).getAdapter().getItemCount() == 3);
        assertEquals("Look at this", text(row(R.id.timelineList, 0), R.id.text));
        assertEquals(View.VISIBLE, row(R.id.timelineList, 0).findViewById(R.id.textImage).getVisibility());
    }

    @Test
    public void likeAndUnlikeAreStored() {
        openTimelineTab();
        row(R.id.timelineList, 0).findViewById(R.id.likeIcon).performClick();
        // The like count rises from 2 to 3 at once, before the server answers; the refresh below
        // shows that the like was also stored.
        assertEquals("3", text(row(R.id.timelineList, 0), R.id.likeNum));
        pull(R.id.swipe_refresh_layout_timeline);
        waitFor("the stored like", () -> "3".equals(text(row(R.id.timelineList, 0), R.id.likeNum)));

        // A second click on the same icon unlikes, so the count returns to 2 and must stay there
        // after a refresh.
        row(R.id.timelineList, 0).findViewById(R.id.likeIcon).performClick();
        assertEquals("2", text(row(R.id.timelineList, 0), R.id.likeNum));
        pull(R.id.swipe_refresh_layout_timeline);
        waitFor("the stored unlike", () -> "2".equals(text(row(R.id.timelineList, 0), R.id.likeNum)));
    }

    @Test
    public void commentAddEditAndCommentLikesAreStoredAndHandedBack() {
        openTimelineTab();
        // Opened for a result so that handBack can later deliver the comment screen's answer to
        // main.
        ShadowActivity.IntentForResult opened = openComments();
        CommentActivity comments = launch(CommentActivity.class, opened.intent);
        ListView commentList = (ListView) comments.findViewById(R.id.listComment);
        waitFor("the comments", () -> commentList.getAdapter().getCount() == 2);
        // The label shows the action that is still possible, so "Unlike" means alice already likes
        // the first comment.
        assertEquals("Unlike", text(commentRow(commentList, 0), R.id.likeText));

        ((EditText) comments.findViewById(R.id.commentET)).setText("Great!");
        ((ViewGroup) comments.findViewById(R.id.commentET).getParent()).getChildAt(1).performClick();
        // Requires a new adapter with three comments, so the old list, which already holds two,
        // cannot satisfy the wait early.
        waitForRefetch(commentList, 3);
        // A new comment is expected last, at position 2.
        assertEquals("Great!", text(commentRow(commentList, 2), R.id.text));

        // Unlikes the first comment and likes the second; only the second comment's count is
        // checked at once, going to "(1)".
        commentRow(commentList, 0).findViewById(R.id.likeText).performClick();
        commentRow(commentList, 1).findViewById(R.id.likeText).performClick();
        assertEquals("(1)", text(commentRow(commentList, 1), R.id.likeNum));
        // The post's owner edits bob's comment, as she may delete it.
        commentRow(commentList, 0).findViewById(R.id.editText).performClick();
        // commentRow builds a fresh view on every call, so the edit field and submit button are
        // read from a view built after the edit click.
        View edited = commentRow(commentList, 0);
        ((EditText) edited.findViewById(R.id.editET)).setText("Me too!!");
        edited.findViewById(R.id.submitBtn).performClick();
        waitForRefetch(commentList, 3);
        assertEquals("Me too!!", text(commentRow(commentList, 0), R.id.text));
        // After the re-fetch the labels reflect the server: the first comment is no longer liked
        // and the second now is.
        assertEquals("Like", text(commentRow(commentList, 0), R.id.likeText));
        assertEquals("Unlike", text(commentRow(commentList, 1), R.id.likeText));

        handBack(comments, opened);
        // The timeline row shows 3 comments straight from the handed-back result, without a pull
        // to refresh.
        assertEquals("3", text(row(R.id.timelineList, 0), R.id.commentNum));
    }

    @Test
    public void deleteCommentAfterConfirmIsStoredAndHandedBack() {
        openTimelineTab();
        ShadowActivity.IntentForResult opened = openComments();
        CommentActivity comments = launch(CommentActivity.class, opened.intent);
        ListView commentList = (ListView) comments.findViewById(R.id.listComment);
        waitFor("the comments", () -> commentList.getAdapter().getCount() == 2);

        commentRow(commentList, 0).findViewById(R.id.deleteIcon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two comments become one, and the remaining comment moves to position 0.
        waitForRefetch(commentList, 1);
        assertEquals("See you there", text(commentRow(commentList, 0), R.id.text));

        handBack(comments, opened);
        assertEquals("1", text(row(R.id.timelineList, 0), R.id.commentNum));
    }

    @Test
    public void socialScreenTimelinePanePostsWithPictureAndLikes() throws Exception {
        logIn("alice", "alice123");
        main = launch(MainActivity.class, new Intent());
        Shadows.shadowOf(main).clickMenuItem(R.id.drawer_feed);
        // The fragment swap after the menu click is not immediate, so the container is polled
        // until it holds TimelineFragment.
        waitFor("the social screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimelineFragment);
        // tab is pointed at this screen so the shared helpers read its lists.
        tab = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.timelineLayout).getVisibility());
        waitFor("the posts", () -> list(R.id.timelineList).getAdapter().getItemCount() == 2);

        tab.findViewById(R.id.submitBtn).performClick();
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        // On this screen an empty post is refused with a dialog, not a toast, and the dialog is
        // dismissed before continuing.
        assertEquals("Please write something about your post", Shadows.shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) tab.findViewById(R.id.timelineET)).setText("From the social screen");
        tab.findViewById(R.id.uploadBtn).performClick();
        answerGallery(main);
        // Here the picked picture is only previewed, and the post is sent by the explicit submit
        // click that follows.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.uploadImgLayout).getVisibility());
        tab.findViewById(R.id.submitBtn).performClick();
        waitFor("the new post in the list", () -> list(R.id.timelineList).getAdapter().getItemCount() == 3);
        assertEquals("From the social screen", text(row(R.id.timelineList, 0), R.id.text));
        assertEquals(View.VISIBLE, row(R.id.timelineList, 0).findViewById(R.id.textImage).getVisibility());

        // The new post took position 0, so the post that was first is now at position 1; its likes
        // go from 2 to 3.
        row(R.id.timelineList, 1).findViewById(R.id.likeIcon).performClick();
        assertEquals("3", text(row(R.id.timelineList, 1), R.id.likeNum));
        bobComments(101, "Nice");
        pull(R.id.swipe_refresh_layout_timeline);
        waitFor("the refreshed row", () -> "3".equals(text(row(R.id.timelineList, 1), R.id.commentNum)));
        // The like is still 3 after the refresh, which shows it was stored and not only drawn
        // locally.
        assertEquals("3", text(row(R.id.timelineList, 1), R.id.likeNum));
    }

    private void openTimelineTab() {
        logIn("alice", "alice123");
        main = launch(MainActivity.class, new Intent());
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(2);
        for (Fragment page : home.getChildFragmentManager().getFragments()) {
            if (page instanceof MyTimeLineFragment) {
                tab = page.getView();
            }
        }
        // Waits until both the two posts and at least one news item have loaded.
        waitFor("the posts and the news", () -> list(R.id.timelineList).getAdapter().getItemCount() == 2
                && list(R.id.recyclerview).getAdapter().getItemCount() > 0);
    }

    private ShadowActivity.IntentForResult openComments() {
        row(R.id.timelineList, 0).findViewById(R.id.commentIcon).performClick();
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CommentActivity.class.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    private void handBack(CommentActivity comments, ShadowActivity.IntentForResult opened) {
        // Back press must set RESULT_OK; because the two activities were launched separately, the
        // result intent is delivered to main by hand through receiveResult.
        comments.onBackPressed();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(comments).getResultCode());
        Shadows.shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, Shadows.shadowOf(comments).getResultIntent());
    }

    /** Answers the gallery chooser that the screen opened with a small picture file. */
    private static void answerGallery(Activity activity) throws Exception {
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A real 8 by 8 PNG in a temporary file, so that whatever reads the picked URI finds a
        // readable image.
        File picture = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        Shadows.shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Waits until the comment screen has shown a fresh DetailPost reply with the given number of comments. */
    private static void waitForRefetch(ListView commentList, int count) {
        ListAdapter before = commentList.getAdapter();
        // Comparing adapter identity makes the wait pass only once a new reply has replaced the
        // list, not while the old one is still shown.
        waitFor("the comments from the server", () -> commentList.getAdapter() != before && commentList.getAdapter().getCount() == count);
    }

    /** Another user comments on a post through the API, as that user's phone would. */
    private static void bobComments(int postId, String message) {
        try {
            // Posts the form as user 2 with that user's token; only spaces are encoded, as '+', so
            // messages must avoid characters that need percent-encoding.
            HttpURLConnection http = (HttpURLConnection) new URL("http://beta.social.example/index.php?r=api/Comment").openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(("oid=" + postId + "&user_id=2&token=tok-bob-0002&message=" + message.replace(' ', '+')).getBytes("UTF-8"));
            }
            assertEquals(200, http.getResponseCode());
        } catch (Exception e) {
            // Wraps any failure, including a non-200 reply, in an AssertionError so the calling
            // test fails without having to declare exceptions.
            throw new AssertionError(e);
        }
    }

    private void pull(int swipeId) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab.findViewById(swipeId);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    private RecyclerView list(int id) {
        return (RecyclerView) tab.findViewById(id);
    }

    private View row(int listId, int position) {
        RecyclerView list = list(listId);
        // The list is measured and laid out in a 1000 by 5000 box so that view holders exist;
        // without this, findViewHolderForAdapterPosition returns null, as it also does for any row
        // that falls outside that box.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View commentRow(ListView commentList, int position) {
        // Passing a null convertView makes the adapter build a new row each time, so the row
        // always reflects the current adapter data.
        return commentList.getAdapter().getView(position, null, commentList);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
