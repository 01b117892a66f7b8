/*
 * Drives MainActivity and the code screen, SubcategoryActivity, under Robolectric, passing between
 * them by hand. open taps a row of the Codes tab and builds the code screen from the intent
 * MainActivity started for a result. back hands that screen's result code and intent to
 * MainActivity and runs the main looper. The started field links the two, so each back must follow
 * the open it answers. The tests check the code screen's texts, sibling list and favourite toggle,
 * the rating dialog driven by the review_counter preference, and the analytics hit and app
 * indexing entry read back from the log.
 */
package org.dortetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.appindexing.Thing;

import org.dortetor.adapter.TabsPagerAdapter;
import org.dortetor.data.IcdDatabase;
import org.dortetor.model.SubcategoryItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SubcategoryActivityTest {

    /**
     * Intent of the code screen opened last. back passes it to receiveResult as the request being
     * answered, so it must be the one open stored for that same screen.
     */
    private Intent started;

    private static MainActivity launch() {
        // Turns off CloseGuard, which reports resources released without being closed, before the
        // activity is built.
        dalvik.system.CloseGuard.setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted to the main looper during setup, delayed ones included, so that work
        // has run before the test reads any view.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return main;
    }

    private static ListView list(MainActivity main, int page) {
        // Takes the ListView from the fragment at index page of the pager's TabsPagerAdapter: 0 is
        // the Codes tab and 3 the Categories tab. The fragment's view must already exist, since
        // Fragment.getView gives null before that and the lookup then throws.
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return (ListView) ((TabsPagerAdapter) pager.getAdapter()).getFragments().get(page).getView()
                .findViewById(android.R.id.list);
    }

    // Taps a row of the Codes tab and starts the code screen with the intent it sent.
    private SubcategoryActivity open(MainActivity main, int row) {
        // performItemClick calls the list's item click listener for that position.
        // getNextStartedActivityForResult gives null if nothing was started for a result, and
        // reading .intent then throws.
        shadowOf(list(main, 0)).performItemClick(row);
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup runs create, start, post-create, resume and visible, so the screen has bound its
        // views from the intent before the test reads them.
        return Robolectric.buildActivity(SubcategoryActivity.class, started).setup().get();
    }

    private void back(MainActivity main, SubcategoryActivity sub) {
        // Delivers the finished screen's result code and intent to MainActivity as the answer to
        // the request in started, then runs whatever MainActivity posts on receiving it.
        ShadowActivity shadow = shadowOf(sub);
        shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String codes(ListView list) {
        StringBuilder codes = new StringBuilder();
        // Builds every row through the adapter with no recycled view, so rows off screen count
        // too. Their cidTextView texts are joined with single spaces, trim drops the last space,
        // and an empty adapter gives an empty string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            codes.append(((TextView) row.findViewById(R.id.cidTextView)).getText()).append(' ');
        }
        return codes.toString().trim();
    }

    private static String favourites() {
        StringBuilder codes = new StringBuilder();
        // Reads favourites straight from a new IcdDatabase at offset 0 with the favourites flag
        // set, so the test sees what was stored, not what a screen shows. Codes come back without
        // the dot, as A000 for A00.0.
        for (SubcategoryItem item : new IcdDatabase(MyApplication.getAppContext()).listSubcategories(0, true)) {
            codes.append(item.getCode()).append(' ');
        }
        return codes.toString().trim();
    }

    private static SharedPreferences prefs(Context context) {
        // The rating test reads and sets review_counter in this file, so its name must match the
        // one the app writes to.
        return context.getSharedPreferences("org.dortetor", Context.MODE_PRIVATE);
    }

    // Sets the stars, presses the positive button and returns what it started.
    private static Intent rate(MainActivity main, float stars) {
        // Takes the most recent dialog Robolectric recorded, which must still be showing, so the
        // rating prompt has to be the last dialog opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        // Empties the queue of started activities, so the intent returned below can only come from
        // the positive button; null comes back if the button starts nothing.
        shadowOf(main).clearNextStartedActivities();
        dialog.findViewById(R.id.btnPositive).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void codeScreenShowsCodeSiblingsFavouriteAndBlock() {
        MainActivity main = launch();
        SubcategoryActivity sub = open(main, 0);
        assertEquals("Cholera due to Vibrio cholerae 01, biovar cholerae", text(sub, R.id.title));
        assertEquals("Code A00.0", text(sub, R.id.subtitle));
        assertEquals("Chapter: I - Certain infectious and parasitic diseases", text(sub, R.id.chapter));
        assertEquals("Block: Intestinal infectious diseases", text(sub, R.id.block));
        assertEquals("Category: Cholera", text(sub, R.id.category));
        // The sibling list holds the other codes of category A00 and leaves out the one on screen:
        // A00.1 and A00.9, not A00.0.
        assertEquals("A00.1 A00.9", codes((ListView) sub.findViewById(android.R.id.list)));

        View favourite = sub.findViewById(R.id.favoriteLayout);
        // Each click flips both the stored favourite and the label. The first adds A000, the
        // second removes it, and the third leaves A00.0 a favourite for the checks after closing.
        favourite.performClick();
        assertEquals("A000", favourites());
        assertEquals("Remove from favourites", text(sub, R.id.favoriteTextView));
        favourite.performClick();
        assertEquals("", favourites());
        assertEquals("Add to favourites", text(sub, R.id.favoriteTextView));
        favourite.performClick();
        sub.findViewById(R.id.closeImgView).performClick();
        assertTrue(sub.isFinishing());
        back(main, sub);
        // Once the result is back, the star shows on row 0 (A00.0) and stays hidden on row 1
        // (A00.1), so the change made on the code screen has reached the Codes list.
        assertEquals(View.VISIBLE, list(main, 0).getChildAt(0).findViewById(R.id.favoriteImageView).getVisibility());
        assertEquals(View.INVISIBLE, list(main, 0).getChildAt(1).findViewById(R.id.favoriteImageView).getVisibility());

        sub = open(main, 1);
        ListView siblings = (ListView) sub.findViewById(android.R.id.list);
        assertEquals("A00.0 A00.9", codes(siblings));
        // Tapping a sibling reloads the same screen rather than starting another. Position 1 of
        // A00.0, A00.9 is A00.9, and the list then swaps in A00.0 and A00.1.
        shadowOf(siblings).performItemClick(1);
        assertEquals("Cholera, unspecified", text(sub, R.id.title));
        assertEquals("Code A00.9", text(sub, R.id.subtitle));
        assertEquals("A00.0 A00.1", codes(siblings));
        // The favourite of a code tapped in that list marks its own row on return
        favourite = sub.findViewById(R.id.favoriteLayout);
        favourite.performClick();
        sub.findViewById(R.id.closeImgView).performClick();
        back(main, sub);
        assertEquals(View.INVISIBLE, list(main, 0).getChildAt(1).findViewById(R.id.favoriteImageView).getVisibility());
        assertEquals(View.VISIBLE, list(main, 0).getChildAt(2).findViewById(R.id.favoriteImageView).getVisibility());

        sub = open(main, 1);
        // The block line closes the screen. Once the result is delivered, MainActivity moves to
        // page 3, listing the ten categories A00 to A09 of that block.
        sub.findViewById(R.id.block).performClick();
        assertTrue(sub.isFinishing());
        back(main, sub);
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("A00 A01 A02 A03 A04 A05 A06 A07 A08 A09", codes(list(main, 3)));
    }

    @Test
    public void ratingAfterSixViewsLeadsToStoreOrFeedback() throws Exception {
        MainActivity main = launch();
        // Six views, alternating between the close icon (even i) and the back key (odd i). No
        // dialog may appear before the sixth view has returned.
        for (int i = 0; i < 6; i++) {
            assertNull(ShadowDialog.getLatestDialog());
            SubcategoryActivity sub = open(main, i);
            if (i % 2 == 0) {
                sub.findViewById(R.id.closeImgView).performClick();
            } else {
                sub.onBackPressed();
            }
            // The counter has already moved when the screen finishes, before MainActivity gets the
            // result: 1 after the first view, 6 after the sixth.
            assertEquals(i + 1, prefs(main).getInt("review_counter", 0));
            back(main, sub);
        }
        // With four stars the positive button opens the market URI for the package. The counter is
        // then stored as 2000, not reset to 0.
        Intent store = rate(main, 4);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.dortetor", store.getDataString());
        assertEquals(2000, prefs(main).getInt("review_counter", 0));

        // Registers a fake mail app whose activity answers ACTION_SENDTO for the mailto scheme, so
        // an email intent resolves in the shadow package manager. The low-rating path is checked
        // here only with such an app present.
        ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        packages.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mail, filter);
        // Starting from 5, one more view brings the counter to 6, the count that opened the prompt
        // above.
        prefs(main).edit().putInt("review_counter", 5).commit();
        SubcategoryActivity sub = open(main, 0);
        sub.onBackPressed();
        back(main, sub);
        // Two stars send a bare mailto: SENDTO intent instead of the store link, and the counter
        // becomes 3000.
        Intent email = rate(main, 2);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals(3000, prefs(main).getInt("review_counter", 0));

        // The review menu item opens the dialog at once, whatever the counter holds (3000 here).
        // Five stars again give the store link and set the counter back to 2000.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_review_app));
        assertEquals("market://details?id=org.dortetor", rate(main, 5).getDataString());
        assertEquals(2000, prefs(main).getInt("review_counter", 0));
    }

    @Test
    public void codeViewIsTrackedIndexedAndFacebookInitialised() {
        SubcategoryActivity sub = open(launch(), 0);
        boolean hit = false;
        // Every line the analytics stub logged is scanned, since other hits may come first. The
        // stub prints the merged fields as a map sorted by key, and one hit must carry &cd set to
        // the screen name string, a space and A00.0.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hit |= item.msg.contains("&cd=" + sub.getString(R.string.subcategoryActivity) + " A00.0");
        }
        assertTrue(hit);
        // The Thing of the index action is named with the dotted code plus the title. Its URL
        // starts with a path built from both, the dot becoming a dash: A00-0-Cholera.
        Thing page = sub.buildIndexAction().getObject();
        assertEquals("A00.0 Cholera due to Vibrio cholerae 01, biovar cholerae", page.getName());
        assertTrue(page.getUrl().toString().startsWith("http://www.english-site.example/codes/A00-0-Cholera"));
        boolean indexed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppIndexing")) {
            // The app indexing log line must start with the same name and URL followed by a space,
            // tying the started entry to the Thing built above.
            indexed |= item.msg.startsWith("start name=" + page.getName() + " url=" + page.getUrl() + " ");
        }
        assertTrue(indexed);
        assertTrue(com.facebook.FacebookSdk.isInitialized());
    }
}
