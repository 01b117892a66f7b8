/*
 * Runs one start of the app under Robolectric and prints the screen it settles on as text. It
 * follows each explicit activity start in turn until none is left, then prints either the code
 * screen's visible texts, or the tab titles with the current one in brackets, the search field's
 * hint and each row of the current page's list. Each view group prints as one line of its plain
 * TextView children; EditTexts and hidden views are left out.
 */
package org.dortetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.dortetor.adapter.TabsPagerAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, kept out of the normal test run: does Android's part and no more. Robolectric creates
 * the app from the manifest (MyApplication), MainActivity starts from the launcher intent, or from
 * a VIEW intent for -Dlink=..., the screen settles, and what it shows is printed.
 * Run: mvn -B -q test -Dtest=StartApp [-Dlink=http://icd-code.org/codes/A00-0]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Turns off CloseGuard reports about unclosed resources, so they do not mix into the
        // printed output.
        dalvik.system.CloseGuard.setEnabled(false);
        // An absent or empty link property means a launcher start.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        // A link in the other language restarts MainActivity; a code link opens the code screen.
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // Robolectric cannot build an activity from an intent with no component, so the chain
            // ends at the first such intent.
            if (next.getComponent() == null) {
                break;
            }
            // Only the code screen is told apart, by class-name suffix; every other explicit
            // intent is built as MainActivity.
            Class<? extends Activity> type = next.getComponent().getClassName().endsWith("SubcategoryActivity")
                    ? SubcategoryActivity.class : MainActivity.class;
            activity = Robolectric.buildActivity(type, next).setup().get();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
        if (activity instanceof SubcategoryActivity) {
            System.out.println("Code screen:");
            printTexts(activity.getWindow().getDecorView(), "  ");
            return;
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TabsPagerAdapter adapter = (TabsPagerAdapter) pager.getAdapter();
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < adapter.getCount(); i++) {
            // Brackets mark the current tab, e.g. "Tabs: Codes [Chapters] Blocks Categories".
            tabs.append(i == pager.getCurrentItem() ? " [" : " ").append(adapter.getPageTitle(i))
                    .append(i == pager.getCurrentItem() ? "]" : "");
        }
        System.out.println(tabs);
        View page = adapter.getFragments().get(pager.getCurrentItem()).getView();
        // The current page must contain descriptionEditText, or this line fails; only its hint is
        // printed.
        System.out.println("Search: " + ((TextView) page.findViewById(R.id.descriptionEditText)).getHint());
        ListView list = (ListView) page.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            printTexts(rows.getView(i, null, list), "  ");
        }
    }

    private static void printTexts(View view, String indent) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            StringBuilder line = new StringBuilder();
            // Plain TextView children of a group share one line, two spaces apart. Other children,
            // EditTexts included, recurse; an EditText prints nothing because it is not a group.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof TextView && !(child instanceof android.widget.EditText)) {
                    line.append(((TextView) child).getText()).append("  ");
                } else {
                    printTexts(child, indent);
                }
            }
            // A group whose children are all nested groups prints no line of its own.
            if (line.length() > 0) {
                System.out.println(indent + line.toString().trim());
            }
        }
    }
}
