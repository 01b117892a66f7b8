/*
 * Exercises the four list tabs in MainActivity's ViewPager under Robolectric: page 0 codes, 1
 * chapters, 2 blocks and 3 categories. launch writes the language and advanced search preferences
 * before building the activity, so the activity sees them when it is created. The helpers switch
 * pages, type into search fields or tap rows, running the main looper after each step so posted
 * work finishes before rows are read. Rows are read through each fragment's adapter rather than
 * the visible children, so lists longer than the screen are compared in full.
 */
package org.dortetor.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dortetor.MainActivity;
import org.dortetor.R;
import org.dortetor.SubcategoryActivity;
import org.dortetor.adapter.TabsPagerAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private MainActivity launch(boolean portuguese, boolean advanced) {
        // Language 0 gives the Portuguese data and 1 the English, going by the texts the tests
        // expect. The categories tab shows its separate code field only when advanced_search is
        // true.
        RuntimeEnvironment.getApplication().getSharedPreferences("org.dortetor", Context.MODE_PRIVATE).edit()
                .putInt("language", portuguese ? 0 : 1).putInt("language_users", portuguese ? 0 : 1)
                .putBoolean("advanced_search", advanced).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return activity;
    }

    private View show(MainActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        // Runs the tasks the page change posted before the page view is returned.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return view(activity, page);
    }

    private View view(MainActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // get(page) follows the adapter's fragment order, so the page index picks the tab. getView
        // is null until that fragment has created its view.
        return ((TabsPagerAdapter) pager.getAdapter()).getFragments().get(page).getView();
    }

    private void type(View page, int field, String text) {
        ((EditText) page.findViewById(field)).setText(text);
        // setText reaches the field's text watchers at once, but filtering they post to the main
        // looper runs only here.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    private void tap(View page, int row) {
        shadowOf((ListView) page.findViewById(android.R.id.list)).performItemClick(row);
        // Lets a page change or an activity start caused by the click settle before the test
        // checks it.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    // The text of one column of every row the list shows
    private List<String> rows(View page, int column) {
        ListView list = (ListView) page.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view inflates each row the adapter holds, including rows
            // off screen. The column id picks which TextView's text is kept.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(column)).getText().toString());
        }
        return texts;
    }

    private int currentPage(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void chaptersTabListsAndSearchesAccentFree() {
        View chapters = show(launch(true, false), 1);
        assertEquals(Arrays.asList("A00-B99", "C00-D48"), rows(chapters, R.id.cidTextView));
        // doencas, typed without the cedilla, still finds the chapter whose Portuguese title has
        // doenças, so chapter search ignores accents.
        type(chapters, R.id.descriptionEditText, "doencas");
        assertEquals(Arrays.asList("Capítulo I - Algumas doenças infecciosas e parasitárias"),
                rows(chapters, R.id.descricaoTextView));
    }

    @Test
    public void drillDownAndBackKeepsLists() {
        MainActivity activity = launch(false, true);
        // Each tap on the first row drills one level down. Chapter A00-B99 leads to its 21 blocks
        // on page 2 (the last B99-B99), block A00-A09 to its ten categories on page 3, and
        // category A00 to its three codes on page 0.
        tap(show(activity, 1), 0);
        assertEquals(2, currentPage(activity));
        List<String> blocks = rows(view(activity, 2), R.id.cidTextView);
        assertEquals(21, blocks.size());
        assertEquals("B99-B99", blocks.get(20));
        tap(view(activity, 2), 0);
        assertEquals(3, currentPage(activity));
        List<String> categories = rows(view(activity, 3), R.id.cidTextView);
        assertEquals(Arrays.asList("A00", "A01", "A02", "A03", "A04", "A05", "A06", "A07", "A08", "A09"), categories);
        tap(view(activity, 3), 0);
        assertEquals(0, currentPage(activity));
        assertEquals(Arrays.asList("A00.0", "A00.1", "A00.9"), rows(view(activity, 0), R.id.cidTextView));

        // Back retraces the path taken, 0 to 3 to 2 to 1, not page order. The lists on pages 3 and
        // 2 come back equal to what they held on the way down, and back on the chapters page
        // finishes the activity.
        activity.onBackPressed();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(3, currentPage(activity));
        assertEquals(categories, rows(view(activity, 3), R.id.cidTextView));
        activity.onBackPressed();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(2, currentPage(activity));
        assertEquals(blocks, rows(view(activity, 2), R.id.cidTextView));
        activity.onBackPressed();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(1, currentPage(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blocksTabPagesOnScrollAndSearches() {
        View blocks = show(launch(false, false), 2);
        ListView list = (ListView) blocks.findViewById(android.R.id.list);
        // Blocks load 15 rows at a time.
        assertEquals(15, list.getAdapter().getCount());
        for (int scroll = 0; scroll < 2; scroll++) {
            int count = list.getAdapter().getCount();
            // Reports a scroll whose last visible row is the last loaded one, which loads more. 15
            // plus the 7 remaining blocks gives 22, and a second scroll at the end adds nothing,
            // so 22 is the whole list.
            shadowOf(list).getOnScrollListener().onScroll(list, count - 1, 1, count);
            assertEquals(22, list.getAdapter().getCount());
        }
        assertEquals("C00-C14", rows(blocks, R.id.cidTextView).get(21));
        // A search replaces the paged list with its matches alone: tubercul leaves only A15-A19.
        type(blocks, R.id.descriptionEditText, "tubercul");
        assertEquals(Arrays.asList("A15-A19"), rows(blocks, R.id.cidTextView));
    }

    @Test
    public void categoriesTabBasicAndAdvancedSearch() {
        View basic = show(launch(false, false), 3);
        // Without advanced search the code field is hidden, and the one description field matches
        // a category code (A15) or a description word (cholera gives A00).
        assertEquals(View.GONE, basic.findViewById(R.id.cidEditText).getVisibility());
        type(basic, R.id.descriptionEditText, "A15");
        assertEquals(Arrays.asList("A15"), rows(basic, R.id.cidTextView));
        type(basic, R.id.descriptionEditText, "cholera");
        assertEquals(Arrays.asList("A00"), rows(basic, R.id.cidTextView));

        View advanced = show(launch(false, true), 3);
        assertEquals(View.VISIBLE, advanced.findViewById(R.id.cidEditText).getVisibility());
        // With advanced search the code field filters by prefix, so A1 gives A15 to A19. Both
        // fields apply together: nervous within A1 leaves A17, and nervous within A0 leaves
        // nothing.
        type(advanced, R.id.cidEditText, "A1");
        assertEquals(Arrays.asList("A15", "A16", "A17", "A18", "A19"), rows(advanced, R.id.cidTextView));
        type(advanced, R.id.descriptionEditText, "nervous");
        assertEquals(Arrays.asList("A17"), rows(advanced, R.id.cidTextView));
        type(advanced, R.id.cidEditText, "A0");
        assertEquals(0, rows(advanced, R.id.cidTextView).size());
    }

    @Test
    public void codesTabDottedCodeAndFavouritesFilter() {
        MainActivity activity = launch(false, true);
        View codes = show(activity, 0);
        // A001 typed into the code field is rewritten with the dot as A00.1, and the list matches
        // that code.
        type(codes, R.id.cidEditText, "A001");
        assertEquals("A00.1", ((EditText) codes.findViewById(R.id.cidEditText)).getText().toString());
        assertEquals(Arrays.asList("A00.1"), rows(codes, R.id.cidTextView));

        // Mark it favourite on the code screen the row opens
        tap(codes, 0);
        // The code screen is built by hand from the intent the tap started. Its result intent is
        // handed back with RESULT_OK, so the favourite change reaches MainActivity as the answer
        // to that request.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        SubcategoryActivity code = Robolectric.buildActivity(SubcategoryActivity.class, opened.intent).setup().get();
        code.findViewById(R.id.favoriteLayout).performClick();
        Intent result = shadowOf(code).getResultIntent();
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        // findViewById takes the first favoriteImageView in the page's hierarchy. After the click
        // A00.1 is still listed, being the code just made a favourite.
        codes.findViewById(R.id.favoriteImageView).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(Arrays.asList("A00.1"), rows(codes, R.id.cidTextView));
    }
}
