/*
 * Checks that a TimelineModel survives a Parcel round trip together with its nested CommentModel
 * list. One comment has every field set, including a content Uri, and one is built from an id
 * only, so both full and default values are covered.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import com.ixlebex.idolinkz.model.CommentModel;
import com.ixlebex.idolinkz.model.TimelineModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    @Test
    public void timelineWithCommentsSurvivesParcel() {
        // The last argument starts the comment count at 0; each increaseComment below adds a
        // comment and raises the count, which gives 2.
        TimelineModel timeline = new TimelineModel(5, "alice", "2016-01-02", "halo ;hi;", "text.png", "http://img/5.png", true, 3, 0);
        CommentModel comment = new CommentModel(9, "bob", "2016-01-03", "keren", "http://img/bob.png");
        comment.setCommentImage("http://img/c9.png");
        comment.setIsLiked(true);
        comment.setDeletable(true);
        comment.setLikeNum(2);
        comment.setImageUri(Uri.parse("content://media/external/images/1"));
        timeline.increaseComment(comment);
        // A comment built from an id alone must come back with empty text and no image Uri.
        timeline.increaseComment(new CommentModel(10));

        Parcel parcel = Parcel.obtain();
        timeline.writeToParcel(parcel, 0);
        // Writing leaves the read position at the end of the data, so it must be reset to 0 before
        // the model is read back.
        parcel.setDataPosition(0);
        TimelineModel copy = TimelineModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(5, copy.getID());
        assertEquals("alice", copy.getName());
        assertEquals("2016-01-02", copy.getDate());
        assertEquals("halo ;hi;", copy.getText());
        assertEquals("text.png", copy.getTextImage());
        assertEquals("http://img/5.png", copy.getImageUrl());
        assertTrue(copy.isLiked());
        assertEquals(3, copy.getLikeNum());
        assertEquals(2, copy.getCommentNum());
        assertEquals(2, copy.getComments().size());

        CommentModel first = copy.getComments().get(0);
        assertEquals(9, first.getId());
        assertEquals("bob", first.getUsername());
        assertEquals("2016-01-03", first.getDate());
        assertEquals("keren", first.getComment());
        assertEquals("http://img/bob.png", first.getUserImageUrl());
        assertEquals("http://img/c9.png", first.getCommentImage());
        assertTrue(first.isLiked());
        assertTrue(first.isDeletable());
        // Editable was never set, so it must come back false while deletable comes back true.
        assertFalse(first.isEditable());
        assertEquals(2, first.getLikeNum());
        assertEquals(Uri.parse("content://media/external/images/1"), first.getImageUri());

        CommentModel bare = copy.getComments().get(1);
        assertEquals(10, bare.getId());
        assertEquals("", bare.getComment());
        assertNull(bare.getImageUri());
    }
}
