/*
 * Checks two Helper routines under Robolectric. The first masks listed words without regard to
 * case. The second turns emoticon images in an EditText into text codes, which
 * IdolinkzSingleton.getSmiledText turns back into ImageSpans. setUp runs initInstance before each
 * test so getInstance has the shared lists these tests fill and read.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        IdolinkzSingleton.initInstance();
    }

    @Test
    public void censorshipMasksForbiddenWordsIgnoringCase() {
        IdolinkzSingleton.getInstance().forbiddenWords.add("anjing");
        IdolinkzSingleton.getInstance().forbiddenWords.add("babi");

        // "ANJING" has six letters, so it becomes six asterisks. In "Babiku" only the listed
        // "Babi" is masked and "ku" stays, so a word is matched even inside a longer one.
        assertEquals("dasar ****** dan ****ku!", Helper.censorship("dasar ANJING dan Babiku!"));
        // Text holding no listed word comes back unchanged.
        assertEquals("halo semua", Helper.censorship("halo semua"));
    }

    @Test
    public void pickedEmoticonsAreSentAsCodesAndShownAgainAsImages() {
        EditText input = new EditText(context);
        // The two spaces matter: offset 2 falls between them, so the first emoticon lands as "a "
        // + image + " b".
        input.setText("a  b ");
        insertEmoticon(input, 2, "nagis.gif");
        insertEmoticon(input, input.length(), "hi.gif");

        String sent = Helper.getEmoticonPlainString(input);
        // Each image span becomes its code from the asset name, and the surrounding text keeps its
        // spaces.
        assertEquals("a ;nangis; b ;hi;", sent);

        Spannable shown = IdolinkzSingleton.getSmiledText(context, sent);
        ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(2, images.length);
        // getSpans returns the spans in text order here, and each span covers exactly its code.
        assertEquals(";nangis;", spanText(shown, images[0]));
        assertEquals(";hi;", spanText(shown, images[1]));
    }

    /** Inserts the picked emoticon the way keyClickedIndex does: an img tag whose source is the asset name. */
    private static void insertEmoticon(EditText input, int position, String asset) {
        // Only the src attribute matters to the code under test, so any drawable with bounds will
        // do.
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = new ColorDrawable();
                drawable.setBounds(0, 0, 32, 32);
                return drawable;
            }
        };
        // Html.fromHtml builds an ImageSpan whose source is the asset name, as the emoticon
        // popup's insert does.
        input.getText().insert(position, Html.fromHtml("<img src ='" + asset + "'/>", imageGetter, null));
    }

    private static String spanText(Spannable text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
