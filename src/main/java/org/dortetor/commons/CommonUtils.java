package org.dortetor.commons;

import android.content.Context;
import android.net.Uri;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Small helpers shared by the screens: link parts, page slugs and the pro-version check.
 */
public class CommonUtils {

    /**
     * A chapter link's code with its dashes removed starts with the chapter number, e.g.
     * "1algumasdoencas" gives "1".
     */
    public static String toChapterCode(String code) {
        return code.replaceAll("\\D.*", "");
    }

    /**
     * True only in the pro app, whose package id is this app's plus ".pro".
     */
    public static boolean isProVersion(Context context) {
        return "org.dortetor.pro".equals(context.getPackageName());
    }

    /**
     * Percent-encodes what a URL path can't hold; letters, digits and dashes stay as they are.
     */
    public static String encodeForUrl(String text) {
        return Uri.encode(text);
    }

    /**
     * Lower case, accents dropped, every run of other characters turned into one dash:
     * "Doenças infecciosas intestinais" gives "doencas-infecciosas-intestinais".
     */
    public static String slugify(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        return plain.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
