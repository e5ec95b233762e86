/*
 * Holds app-wide state in one lazily created instance: a device token, a list of forbidden words
 * and a map from emoticon asset file names to the codes users type. initInstance must run before
 * any other static method, because getInstance, getEmoticonMap and both getSmiledText overloads
 * read the static instance without checking it. The two getSmiledText methods scan a string for
 * the typed codes from that map and cover each match with an ImageSpan. One draws a scaled static
 * bitmap and the other an animated GIF loaded from assets.
 */
package com.ixlebex.idolinkz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class IdolinkzSingleton {

    /**
     * Stays null until initInstance runs, and getInstance returns it as is, so any caller before
     * then gets null.
     */
    private static IdolinkzSingleton instance = null;

    public String deviceGCMToken;
    public HashMap<String, String> emoticonCodeMap;
    public ArrayList<String> forbiddenWords;

    public static IdolinkzSingleton getInstance() {
        return instance;
    }

    /**
     * The instance is created only once, but every call resets the token, replaces the forbidden
     * word list with a new empty one and rebuilds the emoticon map, discarding any changes made to
     * them since.
     */
    public static void initInstance() {
        if (instance == null) {
            // Create the instance
            instance = new IdolinkzSingleton();
        }

        instance.deviceGCMToken = "";
        instance.forbiddenWords = new ArrayList<String>();

        // Initialize emoticon code map: asset file name -> code typed in text
        instance.emoticonCodeMap = new HashMap<String, String>();
        // Each code is wrapped in semicolons with none inside, so no code is a prefix of another
        // (";cape;" and ";capebgt;" differ at the sixth character), and a match does not depend on
        // which entry the scan tries first.
        instance.emoticonCodeMap.put("apakabar.gif", ";apakabar;");
        instance.emoticonCodeMap.put("apaya.gif", ";apaya;");
        instance.emoticonCodeMap.put("asyik.gif", ";asyik;");
        instance.emoticonCodeMap.put("bawabunga.gif", ";bawabunga;");
        instance.emoticonCodeMap.put("cape.gif", ";cape;");
        instance.emoticonCodeMap.put("capebgt.gif", ";capebgt;");
        instance.emoticonCodeMap.put("capedeh.gif", ";capedeh;");
        instance.emoticonCodeMap.put("cayank.gif", ";cayank;");
        instance.emoticonCodeMap.put("cedih.gif", ";cedih;");
        instance.emoticonCodeMap.put("cepcepcep.gif", ";cepcepcep;");
        instance.emoticonCodeMap.put("ciumbibir.gif", ";ciumbibir;");
        instance.emoticonCodeMap.put("gantungdiri.gif", ";gantungdiri;");
        instance.emoticonCodeMap.put("gaya.gif", ";gaya;");
        instance.emoticonCodeMap.put("goyangyuk.gif", ";goyangyuk;");
        instance.emoticonCodeMap.put("hah.gif", ";hah;");
        instance.emoticonCodeMap.put("hi.gif", ";hi;");
        instance.emoticonCodeMap.put("hormat.gif", ";hormat;");
        instance.emoticonCodeMap.put("ini.gif", ";ini;");
        instance.emoticonCodeMap.put("jedotembok.gif", ";jedotembok;");
        instance.emoticonCodeMap.put("joget.gif", ";joget;");
        instance.emoticonCodeMap.put("kangen.gif", ";kangen;");
        instance.emoticonCodeMap.put("kenabomb.gif", ";kenabomb;");
        instance.emoticonCodeMap.put("kueultah.gif", ";kueultah;");
        instance.emoticonCodeMap.put("lol.gif", ";lol;");
        instance.emoticonCodeMap.put("lopeu.gif", ";lopeu;");
        instance.emoticonCodeMap.put("lucu.gif", ";lucu;");
        instance.emoticonCodeMap.put("maap.gif", ";maap;");
        instance.emoticonCodeMap.put("maki.gif", ";maki;");
        instance.emoticonCodeMap.put("males.gif", ";males;");
        instance.emoticonCodeMap.put("malu.gif", ";malu;");
        instance.emoticonCodeMap.put("marah.gif", ";marah;");
        instance.emoticonCodeMap.put("mataduit.gif", ";mataduit;");
        instance.emoticonCodeMap.put("micing.gif", ";micing;");
        instance.emoticonCodeMap.put("mikir.gif", ";mikir;");
        instance.emoticonCodeMap.put("mojok.gif", ";mojok;");
        instance.emoticonCodeMap.put("muntah.gif", ";muntah;");
        instance.emoticonCodeMap.put("nagis.gif", ";nangis;");
        instance.emoticonCodeMap.put("nagislari.gif", ";nangislari;");
        instance.emoticonCodeMap.put("nyanyi.gif", ";nyanyi;");
        instance.emoticonCodeMap.put("otwsoon.gif", ";otwsoon;");
        instance.emoticonCodeMap.put("patahati.gif", ";patahati;");
        instance.emoticonCodeMap.put("pules.gif", ";pules;");
        instance.emoticonCodeMap.put("pusing.gif", ";pusing;");
        instance.emoticonCodeMap.put("sakit.gif", ";sakit;");
        instance.emoticonCodeMap.put("selamat.gif", ";selamat;");
        instance.emoticonCodeMap.put("tabok.gif", ";tabok;");
        instance.emoticonCodeMap.put("terharu.gif", ";terharu;");
        instance.emoticonCodeMap.put("tp.gif", ";tp;");
        instance.emoticonCodeMap.put("tptp.gif", ";tptp;");
        instance.emoticonCodeMap.put("wewewe.gif", ";weeeeek;");
        instance.emoticonCodeMap.put("wowkelen.gif", ";wowkelen;");
        instance.emoticonCodeMap.put("wowkeren.gif", ";wowkeren;");
    }

    /**
     * At every position of the text, every map entry is tried until one code matches there, so the
     * cost grows with text length times map size. A match gets an ImageSpan over exactly the
     * code's characters, and the underlying text is left as it is. Example: in "a;hi;b" the code
     * ";hi;" matches at index 1 and is spanned from 1 to 5.
     */
    public static Spannable getSmiledText(Context context, String text) {
        // Wrap all string into spannable object
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        // Iterate all char and look for encoded emoticon, replace it with drawable image
        for (int i = 0; i < spannable.length(); i++) {
            for (Map.Entry<String, String> entry : instance.emoticonCodeMap.entrySet()) {
                String emoticonDrawableName = entry.getKey();
                String emoticonCode = entry.getValue();
                int codeLength = emoticonCode.length();
                // The length check keeps subSequence from running past the end when a code would
                // not fit in the remaining text.
                if ((i + codeLength) <= spannable.length() && spannable.subSequence(i, i + codeLength).toString().equals(emoticonCode)) {
                    // The size comes from 40 passed through Helper.convertDpToPixel and is given
                    // as both size arguments to scaleBitmapByHeight.
                    int emoticonSize = (int) Helper.convertDpToPixel(40, context);
                    Bitmap smiley = Helper.getImageFromAsset(context, emoticonDrawableName);
                    spannable.setSpan(
                            new ImageSpan(Helper.scaleBitmapByHeight(smiley, emoticonSize, emoticonSize)),
                            i,
                            (i + codeLength),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Together with the loop's i++, this moves i just past the match, so nothing
                    // inside a spanned code is matched again; for ";hi;" at index 1, i becomes 4
                    // here and 5 on the next pass.
                    i += codeLength - 1;
                    // Once one entry has matched at this position, no other entry is tried there.
                    break;
                }
            }
        }

        return spannable;
    }

    /**
     * Replaces emoticon codes in the text with animated GIF drawables.
     *
     * @param context         context of the activity.
     * @param text            text whithout smiley.
     * @param imageLoaderDraw callback that redraws the animated images.
     * @return spannable with smiley ready to display.
     */
    public static Spannable getSmiledText(Context context, String text, Drawable.Callback imageLoaderDraw) {
        // Wrap all string into spannable object
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        // Iterate all char and look for encoded emoticon, replace it with drawable image
        for (int i = 0; i < spannable.length(); i++) {
            for (Map.Entry<String, String> entry : instance.emoticonCodeMap.entrySet()) {
                String emoticonDrawableName = entry.getKey();
                String emoticonCode = entry.getValue();
                int codeLength = emoticonCode.length();
                if ((i + codeLength) <= spannable.length() && spannable.subSequence(i, i + codeLength).toString().equals(emoticonCode)) {

                    try {
                        // The GIF is looked up by file name under the emoticons folder in assets,
                        // and a missing or unreadable file throws IOException.
                        GifDrawable gd = new GifDrawable(context.getAssets(), "emoticons/" + emoticonDrawableName);
                        // Bounds are 1.5 times the intrinsic size, using integer division, so a 32
                        // by 32 GIF is drawn at 48 by 48 and one 33 pixels wide at 49.
                        gd.setBounds(0, 0, gd.getIntrinsicWidth() + (gd.getIntrinsicWidth() / 2), gd.getIntrinsicHeight() + (gd.getIntrinsicHeight() / 2));
                        // The GIF reports frame changes to this callback, so the view holding the
                        // text can redraw; without a callback nothing is told to redraw between
                        // frames.
                        gd.setCallback(imageLoaderDraw);
                        spannable.setSpan(
                                new ImageSpan(gd),
                                i,
                                (i + codeLength),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (IOException e) {
                        // When loading fails no span is set, but i still advances below, so the
                        // code stays visible as plain text.
                        e.printStackTrace();
                    }

                    i += codeLength - 1;
                    break;
                }
            }
        }

        return spannable;
    }

    /**
     * The live map is returned, so changes a caller makes show up in later getSmiledText calls
     * until the next initInstance.
     */
    public static HashMap<String, String> getEmoticonMap() {
        return instance.emoticonCodeMap;
    }

    /**
     * Used as the singleton object constructor.
     */
    private IdolinkzSingleton() {
    }

    public void customSingletonMethod() {

    }

    /**
     * Looks up the emoticon code for an emoticon file.
     *
     * @param fileName file name of the emoticon
     * @return string of emoticon, or empty if unknown
     */
    public String getEmoticonCode(String fileName) {
        // The static instance's map is read rather than this object's. The result stays "" when
        // that map is null or empty, or when the file name is not a key.
        String result = "";

        if (instance.emoticonCodeMap != null && !instance.emoticonCodeMap.isEmpty()) {
            if (instance.emoticonCodeMap.containsKey(fileName)) {
                result = instance.emoticonCodeMap.get(fileName);
            }
        }

        return result;
    }
}
