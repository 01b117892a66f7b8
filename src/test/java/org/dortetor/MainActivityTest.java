/*
 * Robolectric tests of MainActivity and MyApplication. They drive the app through launch and VIEW
 * intents, menu items, dialog buttons and taps, and then check the preferences file, the pager,
 * its tab strip and the list rows of each page. start builds an activity and drains the main
 * looper before any assert; link, restarted and promptAfter are built on it. Preferences persist
 * across several starts within one test, so tests that depend on counters or flags preset them
 * first. Rows are read by asking each list adapter for a fresh view and joining its texts.
 */
package org.dortetor;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dortetor.adapter.TabsPagerAdapter;
import org.dortetor.commons.BackstackSerializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The data string that each pro prompt's positive button is expected to open with a VIEW
     * intent.
     */
    private static final String MARKET = "market://details?id=org.dortetor.pro";

    /**
     * Every preset and check of the app's stored state goes through this one preferences file.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("org.dortetor", Context.MODE_PRIVATE);
    }

    /**
     * A null intent means a plain launcher start. setClass fixes the component so Robolectric
     * builds MainActivity. Draining UI tasks, delayed ones included, lets posted work such as page
     * changes and started screens happen before the caller looks.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return controller;
    }

    /**
     * Starts the app as if a link had been opened with a VIEW intent.
     */
    private static MainActivity link(String url) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
    }

    // The MainActivity that a finished one started, launched
    private static MainActivity restarted(Activity old) {
        // Takes the intent the old activity started. A restart is expected to target MainActivity
        // again while the old instance finishes.
        Intent next = shadowOf(old).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(old.isFinishing());
        return start(next).get();
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /**
     * Finds a page's root view by its index in TabsPagerAdapter's fragment list, e.g. 0 for Codes
     * and 3 for Categories.
     */
    private static View page(Activity activity, int page) {
        return ((TabsPagerAdapter) pager(activity).getAdapter()).getFragments().get(page).getView();
    }

    // Each row of a page's list as its texts joined by spaces
    private static List<String> rows(Activity activity, int page) {
        // getView with a null convertView builds a fresh row, so rows are read without the list
        // having to lay them out.
        ListView list = (ListView) page(activity, page).findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    /**
     * Depth first: a TextView gives its text plus a space, and a group gives its children's texts
     * in order. Any other view gives "", e.g. a row with code and title views reads "A00.0 Cholera
     * ...".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        // The instanceof check in the loop condition stops non-group views from being cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static LinearLayout tabs(Activity activity) {
        // R.id.tabs is treated as a scroll view whose first child is the row holding one TextView
        // per tab.
        return (LinearLayout) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the click posted before the next assert.
        ShadowLooper.idleMainLooper();
    }

    private static void assertPromptOpensPro(Activity activity) {
        // Uses the most recent dialog. Pressing its positive button must start a VIEW intent for
        // MARKET.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(dialog, BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());
    }

    // Presets the counter, launches once and returns the prompt that launch showed, or null
    private static AlertDialog promptAfter(int counter) {
        // commit writes synchronously, so the launch below reads this counter.
        prefs().edit().putInt("launches_counter", counter).commit();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(null);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog still returns the last dialog ever shown, so an unchanged object
        // means this launch showed none.
        return after == before ? null : after;
    }

    @Test
    public void startShowsTabsLogoCodesAndRemoveAdsIcon() throws Exception {
        // Clears all preferences, stores a backstack holding page 3, and reruns
        // MyApplication.onCreate. On cleared preferences, both language keys are expected to
        // become 1.
        prefs().edit().clear().putString("backstack", BackstackSerializer.serialize(new ArrayList<>(Arrays.asList(3))))
                .commit();
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(1, prefs().getInt("language_users", -1));
        assertEquals(1, prefs().getInt("language", -1));

        MainActivity activity = start(null).get();
        LinearLayout tabs = tabs(activity);
        // Four tabs, titled in English and in this order.
        assertEquals(4, tabs.getChildCount());
        String[] titles = {"Codes", "Chapters", "Blocks", "Categories"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        ImageView logo = (ImageView) activity.findViewById(R.id.actionbarLogo);
        // The logo's drawable must come from the English logo resource.
        assertEquals(R.drawable.cid10_en, shadowOf(logo.getDrawable()).getCreatedFromResId());
        List<String> codes = rows(activity, 0);
        // On a plain start the Codes page lists 15 rows, the first being A00.0.
        assertEquals(15, codes.size());
        assertTrue(codes.get(0).startsWith("A00.0 Cholera"));
        View removeAds = activity.findViewById(R.id.removeAdBottomImageView);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        // The remove-ads image must be visible and have a click handler.
        assertTrue(removeAds.hasOnClickListeners());

        // A tap on tab 2 is expected to move the pager to page 2 and mark only that tab.
        tabs.getChildAt(2).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(2, pager(activity).getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        // The stored backstack was cleared, so Back leaves instead of going to page 3
        activity.onBackPressed();
        // Back finishes the activity and leaves the page unchanged at 2.
        assertTrue(activity.isFinishing());
        assertEquals(2, pager(activity).getCurrentItem());
    }

    @Test
    public void siteLinksOpenTheirTargets() {
        // A code link: the code part A00-0 is expected to open the code screen, started for a
        // result, showing A00.0.
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://icd-code.org/codes/A00-0")));
        MainActivity activity = controller.get();
        Intent code = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SubcategoryActivity.class.getName(), code.getComponent().getClassName());
        // A rotation does not open the code screen again
        controller.recreate();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        // Builds the code screen from the captured intent to read what it shows.
        Activity screen = Robolectric.buildActivity(SubcategoryActivity.class, code).setup().get();
        assertEquals("Code A00.0", ((TextView) screen.findViewById(R.id.subtitle)).getText().toString());

        // A chapter link opens Blocks (page 2) with that chapter's 21 blocks, from A00-A09 to
        // B99-B99.
        activity = link("http://icd-code.org/chapters/1-certain-infectious-and-parasitic-diseases");
        assertEquals(2, pager(activity).getCurrentItem());
        List<String> blocks = rows(activity, 2);
        assertEquals(21, blocks.size());
        assertTrue(blocks.get(0).startsWith("A00-A09"));
        assertTrue(blocks.get(20).startsWith("B99-B99"));

        // The www host is accepted too. A block slug opens Categories (page 3) with its 10
        // categories, A00 to A09.
        activity = link("http://www.icd-code.org/blocks/intestinal-infectious-diseases");
        assertEquals(3, pager(activity).getCurrentItem());
        List<String> categories = rows(activity, 3);
        assertEquals(10, categories.size());
        assertTrue(categories.get(0).startsWith("A00 Cholera"));
        assertTrue(categories.get(9).startsWith("A09"));

        // A category link opens Codes (page 0), filtered to that category's 5 codes.
        activity = link("http://icd-code.org/categories/A02-other-salmonella-infections");
        assertEquals(0, pager(activity).getCurrentItem());
        List<String> codes = rows(activity, 0);
        assertEquals(5, codes.size());
        for (String row : codes) {
            assertTrue(row, row.startsWith("A02."));
        }

        // A Portuguese link opened in the English app: both language keys switch to 0, and the app
        // restarts itself with the same VIEW intent.
        String portuguese = "http://cid-10.org/capitulos/1-algumas-doencas-infecciosas-e-parasitarias";
        activity = link(portuguese);
        assertEquals(0, prefs().getInt("language_users", 1));
        assertEquals(0, prefs().getInt("language", 1));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, restart.getAction());
        assertEquals(portuguese, restart.getDataString());
        assertTrue(activity.isFinishing());
        // The restarted instance opens the link, showing Blocks with the Portuguese title of the
        // first block.
        activity = start(restart).get();
        assertEquals(2, pager(activity).getCurrentItem());
        assertEquals("A00-A09 Doenças infecciosas intestinais", rows(activity, 2).get(0));
    }

    @Test
    public void languageMenuSwitchesToPortuguese() {
        MainActivity activity = start(null).get();
        // The language item opens a chooser dialog whose first entry is Português. Picking it
        // stores 0 in both keys and restarts the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_idioma));
        ListView choices = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        assertEquals("Português", choices.getAdapter().getItem(0));
        shadowOf(choices).performItemClick(0);
        assertEquals(0, prefs().getInt("language_users", 1));
        assertEquals(0, prefs().getInt("language", 1));

        MainActivity restarted = restarted(activity);
        // After the restart, the tabs and the first code row are in Portuguese.
        assertEquals("Códigos", ((TextView) tabs(restarted).getChildAt(0)).getText().toString());
        assertEquals("Categorias", ((TextView) tabs(restarted).getChildAt(3)).getText().toString());
        assertTrue(rows(restarted, 0).get(0).startsWith("A00.0 Cólera devida a Vibrio cholerae"));
    }

    @Test
    public void searchModeMenuItemFlipsModeAndNamesTheOther() {
        MainActivity activity = start(null).get();
        // The PopupMenu only supplies a real Menu for the activity to inflate into.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.pager)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("Advanced search", menu.findItem(R.id.action_advanced_search).getTitle().toString());

        // Selecting the item flips the stored flag and restarts the activity. The title then names
        // the mode not in use, and the code field on page 0 shows only in advanced mode.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_advanced_search));
        assertTrue(prefs().getBoolean("advanced_search", false));
        MainActivity advanced = restarted(activity);
        advanced.onPrepareOptionsMenu(menu);
        assertEquals("Basic search", menu.findItem(R.id.action_advanced_search).getTitle().toString());
        assertEquals(View.VISIBLE, page(advanced, 0).findViewById(R.id.cidEditText).getVisibility());

        // A second selection flips the flag back to basic and restarts again.
        advanced.onOptionsItemSelected(new RoboMenuItem(R.id.action_advanced_search));
        assertFalse(prefs().getBoolean("advanced_search", true));
        MainActivity basic = restarted(advanced);
        basic.onPrepareOptionsMenu(menu);
        assertEquals("Advanced search", menu.findItem(R.id.action_advanced_search).getTitle().toString());
        assertEquals(View.GONE, page(basic, 0).findViewById(R.id.cidEditText).getVisibility());
    }

    @Test
    public void thirdLaunchMenuAndIconOfferTheProVersion() {
        // Two full launch-and-destroy cycles raise the counter to 2 without any dialog.
        for (int i = 0; i < 2; i++) {
            ActivityController<MainActivity> controller = start(null);
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        assertEquals(2, prefs().getInt("launches_counter", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The third launch raises the counter to 3 and shows the pro prompt.
        MainActivity activity = start(null).get();
        assertEquals(3, prefs().getInt("launches_counter", 0));
        assertPromptOpensPro(activity);

        // The remove-ads menu item and the bottom image each show a prompt whose positive button
        // opens MARKET.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_ads));
        assertPromptOpensPro(activity);
        activity.findViewById(R.id.removeAdBottomImageView).performClick();
        assertPromptOpensPro(activity);
    }

    @Test
    public void resolveIntentOpensThePageOfEachLinkKind() {
        // Without a code each kind opens its own tab, full list; an unknown kind opens nothing; a
        // short code or one that matches nothing opens no code screen
        String[] links = {"http://icd-code.org/codes", "http://icd-code.org/chapters", "http://icd-code.org/blocks/",
                "http://www.icd-code.org/categories", "http://icd-code.org/unknown/A00-0", "http://icd-code.org/x",
                "http://icd-code.org/codes/A00", "http://icd-code.org/codes/Z99-9", "http://icd-code.org/categories/A0"};
        // Expected page and row count for each link by index. For example, chapters opens page 1
        // with 2 rows, codes/A00 shows its 3 codes, codes/Z99-9 matches nothing and shows 0 rows,
        // and categories/A0 falls back to the full 15.
        int[] pages = {0, 1, 2, 3, 0, 0, 0, 0, 0};
        int[] sizes = {15, 2, 15, 15, 15, 15, 3, 0, 15};
        for (int i = 0; i < links.length; i++) {
            MainActivity activity = link(links[i]);
            assertEquals(links[i], pages[i], pager(activity).getCurrentItem());
            assertEquals(links[i], sizes[i], rows(activity, pages[i]).size());
            // None of these links starts the code screen.
            assertNull(links[i], shadowOf(activity).getNextStartedActivityForResult());
        }

        // The Portuguese kind names with a code, on the English host
        ShadowActivity.IntentForResult code = shadowOf(link("http://icd-code.org/codigos/A01-1"))
                .getNextStartedActivityForResult();
        // codigos/A01-1 is expected to start the code screen with subcategory id 5 and category id
        // 2.
        assertEquals(5, code.intent.getIntExtra("subcategoryId", -1));
        assertEquals(2, code.intent.getIntExtra("categoryId", -1));
        // The grupos kind opens Categories with the 5 tuberculosis categories, A15 through A19.
        MainActivity activity = link("http://icd-code.org/grupos/tuberculosis");
        assertEquals(3, pager(activity).getCurrentItem());
        assertEquals(Arrays.asList("A15", "A19"), Arrays.asList(rows(activity, 3).get(0).substring(0, 3),
                rows(activity, 3).get(4).substring(0, 3)));
        assertEquals(5, rows(activity, 3).size());
        // categorias/C00-0 opens Codes with 9 rows, the last starting C00.
        activity = link("http://icd-code.org/categorias/C00-0");
        assertEquals(0, pager(activity).getCurrentItem());
        assertEquals(9, rows(activity, 0).size());
        assertTrue(rows(activity, 0).get(8).startsWith("C00."));
        // Portuguese kind names on the English host leave the language at 1, so no restart occurs.
        assertEquals(1, prefs().getInt("language_users", -1));
    }

    @Test
    public void codeAndCategoryLinksInAdvancedSearchFillTheCodeField() {
        // With advanced search on, a code link still opens the code screen for A02.1.
        prefs().edit().putBoolean("advanced_search", true).commit();
        Intent code = shadowOf(link("http://icd-code.org/codes/A02-1")).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(SubcategoryActivity.class, code).setup().get();
        assertEquals("Code A02.1", ((TextView) screen.findViewById(R.id.subtitle)).getText().toString());

        // A category link in advanced mode writes its code into the code field and lists that
        // category's 6 codes.
        MainActivity activity = link("http://icd-code.org/categories/A03");
        assertEquals("A03", ((TextView) page(activity, 0).findViewById(R.id.cidEditText)).getText().toString());
        List<String> codes = rows(activity, 0);
        assertEquals(6, codes.size());
        assertTrue(codes.get(0).startsWith("A03.0 Shigellosis due to Shigella dysenteriae"));
        assertTrue(codes.get(5).startsWith("A03.9"));
    }

    @Test
    public void countLaunchesPromptsAt9And27ThenEvery60UntilNeverAsk() {
        // popup_3days is preset to true. Each promptAfter(n) presets the counter to n, so the
        // launch counts n+1: 7 to 8 shows nothing, and 8 to 9 shows the prompt and sets
        // popup_9days.
        prefs().edit().putBoolean("popup_3days", true).commit();
        assertNull(promptAfter(7));
        AlertDialog ninth = promptAfter(8);
        assertNotNull(ninth);
        // The 9th-launch prompt hides the Not now button.
        assertEquals(View.GONE, ninth.getButton(BUTTON_NEUTRAL).getVisibility());
        assertTrue(prefs().getBoolean("popup_9days", false));

        // The same pattern at 27: a launch reaching 26 shows nothing, and the one reaching 27
        // prompts and sets popup_27days.
        assertNull(promptAfter(25));
        assertNotNull(promptAfter(26));
        assertTrue(prefs().getBoolean("popup_27days", false));

        assertNull(promptAfter(58));
        AlertDialog sixtieth = promptAfter(59);
        // Reaching 60 resets the counter to 0, and this prompt offers Not now and Don't ask again.
        assertEquals(0, prefs().getInt("launches_counter", -1));
        assertEquals("Not now", sixtieth.getButton(BUTTON_NEUTRAL).getText().toString());
        assertEquals("Don't ask again", sixtieth.getButton(BUTTON_NEGATIVE).getText().toString());
        // With no choice made, a later 60th launch prompts again. After Don't ask again,
        // popup_60days stops the prompt and the counter is no longer reset, staying at 60.
        assertNotNull(promptAfter(59));
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("popup_60days", false));
        assertNull(promptAfter(59));
        assertEquals(60, prefs().getInt("launches_counter", -1));
    }

    @Test
    public void myApplicationResetsReviewCounterAt3000OnlyOnANewVersion() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Counter at 3000 and a stored version unlike the running one: onCreate resets the counter
        // to 0 and stores the running version.
        prefs().edit().putInt("review_counter", 3000).putString("app_version", "1.4").commit();
        app.onCreate();
        assertEquals(0, prefs().getInt("review_counter", -1));
        assertEquals("1.5", prefs().getString("app_version", null));

        // With the version now current, onCreate keeps a counter of 3000.
        prefs().edit().putInt("review_counter", 3000).commit();
        app.onCreate();
        assertEquals(3000, prefs().getInt("review_counter", -1));

        // Below 3000, even with an old stored version, neither the counter nor the stored version
        // changes.
        prefs().edit().putInt("review_counter", 2000).putString("app_version", "1.4").commit();
        app.onCreate();
        assertEquals(2000, prefs().getInt("review_counter", -1));
        assertEquals("1.4", prefs().getString("app_version", null));
    }
}
