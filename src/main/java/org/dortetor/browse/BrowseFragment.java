/*
 * Shows one of three browsable lists of the ICD classification (blocks, categories or codes),
 * chosen by the type argument, with a search bar, paging, a favorites filter on the codes tab and
 * drill-down between the pages of the surrounding ViewPager. onActivityCreated looks up the views
 * and wires their listeners. It then loads the first page through refreshList, attaches one text
 * watcher that turns typed text into database searches, and finally applies any deep link.
 * Instances pass drill-down targets through the app's shared preferences: a click stores the
 * target chapter, group range or category under a key and switches the pager, and the target
 * instance reads and consumes that key in setUserVisibleHint. Each loader also ends and restarts
 * the App Indexing view action, so the indexed title and URL follow the list on screen. The codes
 * tab opens a detail activity whose result can update favorites, show an interstitial ad or ask
 * for a rating.
 */
package org.dortetor.browse;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.ArrayList;

import org.dortetor.MyApplication;
import org.dortetor.R;
import org.dortetor.SubcategoryActivity;
import org.dortetor.adapter.AllCategoryAdapter;
import org.dortetor.adapter.AllStandardAdapter;
import org.dortetor.adapter.AllSubcategoryAdapter;
import org.dortetor.data.IcdDatabase;
import org.dortetor.commons.BackAwareEditText;
import org.dortetor.commons.BackstackSerializer;
import org.dortetor.commons.CommonUtils;
import org.dortetor.commons.PagerSlidingTabStrip;
import org.dortetor.model.CategoryItem;
import org.dortetor.model.Chapter;
import org.dortetor.model.StandardItem;
import org.dortetor.model.SubcategoryItem;

/**
 * The fragment is both listeners for its list. As item click listener it drives drill-down, and as
 * scroll listener it pages through the unfiltered lists; search results are paged by
 * PagingScrollListener instead.
 */
@SuppressLint("ValidFragment")
public class BrowseFragment extends ListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ListView listView;

    private SharedPreferences prefs;
    private InterstitialAd interstitialAd;

    /**
     * Selects which of the three lists this instance shows, from the "type" argument or saved
     * state. Every switch in this class handles 0, 1 and 2 and does nothing for other values.
     */
    private int type = 0;
    /**
     * Deep link value applied by applySearch once the views exist; onSaveInstanceState keeps it in
     * saved state.
     */
    private String deepLink = null;
    /**
     * Row offset of the next page to fetch. It restarts at 0 on every refresh or new search and
     * grows by 15 each time a scroll listener sees the last row, so the first extra page is read
     * at 15 and the next at 30.
     */
    private int offset = 0;
    private AllCategoryAdapter groupAdapter;
    private AllStandardAdapter categoryAdapter;
    private ArrayList<CategoryItem> groups;
    private ArrayList<StandardItem> categories;
    private ArrayList<SubcategoryItem> subcategories;
    private AllSubcategoryAdapter subcategoryAdapter;
    private ImageView favoriteImage;
    private ImageView searchImage;
    /**
     * Search terms of the last query run by the text watcher, kept so that PagingScrollListener
     * asks for later pages of the same search. cidQuery is null unless advanced search is on. Both
     * have single quotes doubled, and the code has its dot removed.
     */
    private String cidQuery = null;
    private String descriptionQuery = null;

    /**
     * True while hideHeader has moved the tab strip away; it stops a second hide from stacking
     * another slide and another height increase.
     */
    private boolean headerHidden = false;
    /**
     * Read once from the "advanced_search" preference in onActivityCreated. When true, the
     * separate code field shows on the categories and codes tabs and its text filters by code;
     * when false only the description field is used and code text is dropped.
     */
    private boolean advancedSearch = false;
    /**
     * Codes tab only: limits listings and searches to favorite codes. The star image toggles it,
     * and it is kept across recreation.
     */
    private boolean showingFavorites = false;
    private BackAwareEditText cidInput;
    private BackAwareEditText descriptionInput;

    /**
     * Built in onActivityCreated, connected in onStart and whenever a load method restarts the
     * index action, and disconnected in onStop.
     */
    private GoogleApiClient apiClient;
    /**
     * Title and URL reported to App Indexing. getAppIndexAction fills the tab defaults only while
     * both are null, and the load methods overwrite them for a drilled-down list.
     */
    private String pageTitle;
    private String pageUrl;

    // Loads further pages of the current search results when the list reaches its end
    public class PagingScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The last row is visible when the first visible index plus the visible count reaches
            // the total. With 15 rows, row 8 at the top and 7 rows visible, 8 + 7 = 15 and the
            // next page is fetched. An empty list never pages.
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                offset += 15;
                // Saved before the adapter is replaced, because setAdapter scrolls the list back
                // to the top; setSelection restores it afterwards.
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                IcdDatabase database = new IcdDatabase(getActivity());
                switch (type) {
                    case 0:
                        ArrayList<CategoryItem> groups = ((AllCategoryAdapter) listView.getAdapter()).getItems();
                        // Repeats the watcher's stored query at the new offset, so later pages
                        // belong to the same search.
                        ArrayList<CategoryItem> filteredGroups = database.searchGroups(cidQuery, descriptionQuery, offset);
                        // An empty page means the results are used up, and the adapter is then
                        // left as it is.
                        if (filteredGroups.size() > 0) {
                            groups.addAll(filteredGroups);
                            // The new adapter wraps the list that now holds the old and new rows
                            // together.
                            groupAdapter = new AllCategoryAdapter(groups, getActivity());
                            listView.setAdapter(groupAdapter);
                            groupAdapter.notifyDataSetChanged();
                            listView.setSelection(firstVisiblePosition);
                        }
                        break;
                    case 1:
                        ArrayList<StandardItem> categories = ((AllStandardAdapter) listView.getAdapter()).getItems();
                        ArrayList<StandardItem> filteredCategories = database.searchCategories(cidQuery, descriptionQuery, offset);
                        if (filteredCategories.size() > 0) {
                            categories.addAll(filteredCategories);
                            categoryAdapter = new AllStandardAdapter(categories, getActivity());
                            listView.setAdapter(categoryAdapter);
                            categoryAdapter.notifyDataSetChanged();
                            listView.setSelection(firstVisiblePosition);
                        }
                        break;
                    case 2:
                        ArrayList<SubcategoryItem> subcategories = ((AllSubcategoryAdapter) listView.getAdapter()).getItems();
                        // The favorites filter applies to later pages too, so paging matches the
                        // first page.
                        ArrayList<SubcategoryItem> filteredSubcategories = database.searchSubcategories(cidQuery, descriptionQuery, offset, showingFavorites);
                        if (filteredSubcategories.size() > 0) {
                            subcategories.addAll(filteredSubcategories);
                            subcategoryAdapter = new AllSubcategoryAdapter(subcategories, getActivity());
                            listView.setAdapter(subcategoryAdapter);
                            subcategoryAdapter.notifyDataSetChanged();
                            listView.setSelection(firstVisiblePosition);
                        }
                        break;
                    default:
                        break;
                }

            }
        }

    }

    /**
     * type is 0 for blocks, 1 for categories and 2 for codes. deepLink is kept as "deepLinking"
     * and applied by applySearch once the view exists.
     */
    public static final BrowseFragment newInstance(int type, String deepLink) {
        // The type and deep link travel in the arguments bundle, which the framework keeps when it
        // recreates the fragment through its no-argument constructor.
        BrowseFragment browse = new BrowseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("deepLinking", deepLink);
        browse.setArguments(bundle);
        return browse;
    }

    /**
     * Applies a deep link value to this tab, and does nothing for null. The blocks tab treats the
     * value as a chapter number, the categories tab as a group name, and the codes tab as a code
     * entered into the search. The lists for blocks and categories are loaded in full, so paging
     * is turned off for them.
     */
    private void applySearch(String linkValue) {
        if (linkValue != null) {
            if (type == 1) {
                IcdDatabase database = new IcdDatabase(getActivity());
                // The start and end codes of the named group bound the range of categories that is
                // listed.
                CategoryItem group = database.getGroupByName(linkValue);
                ArrayList<StandardItem> categories = database.listCategoriesInRange(group.getStartCode(), group.getEndCode());
                AllStandardAdapter categoryAdapter = new AllStandardAdapter(categories, getActivity());
                listView.setAdapter(categoryAdapter);
                categoryAdapter.notifyDataSetChanged();
                // The whole range is in the adapter, so scroll paging is switched off.
                listView.setOnScrollListener(null);
            } else if (type == 0) {
                IcdDatabase database = new IcdDatabase(getActivity());
                // linkValue must be a decimal chapter number here; Integer.parseInt throws
                // NumberFormatException for anything else.
                ArrayList<CategoryItem> groups = database.listGroupsByChapter(database.getChapterByNumber(Integer.parseInt(linkValue)).getItemId());
                AllCategoryAdapter adapter = new AllCategoryAdapter(groups, getActivity());
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                listView.setOnScrollListener(null);
            } else {
                // On the codes tab a three-character value only fills the search. A four-character
                // value also opens the first match. Advanced search looks codes up in the code
                // field, basic search in the description field.
                BackAwareEditText codeInput = advancedSearch ? cidInput : descriptionInput;
                if (linkValue.length() == 3) {
                    codeInput.setText(linkValue);
                } else if (linkValue.length() == 4) {
                    // Setting the text runs the text watcher synchronously, unless "notreload" is
                    // set. The watcher replaces the adapter with the search results, so getItem(0)
                    // below reads the first match for this code. This order must be kept. A code
                    // that matches no row only fills the search.
                    codeInput.setText(linkValue);
                    if (listView.getAdapter().isEmpty()) {
                        return;
                    }
                    // Starts loading an interstitial now if none is ready, so onActivityResult has
                    // a chance to show one when the code screen returns.
                    if (!interstitialAd.isLoaded()) {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                    Intent intent = new Intent(getActivity(), SubcategoryActivity.class);
                    SubcategoryItem item = (SubcategoryItem) listView.getAdapter().getItem(0);
                    intent.putExtra("categoryId", item.getCategoryId());
                    intent.putExtra("subcategoryId", item.getItemId());
                    // Position 0 matches the row read above; onActivityResult uses it to update
                    // that row's favorite state.
                    intent.putExtra("position", 0);
                    // Request code 0 is the one onActivityResult handles for ads, the rating
                    // prompt and favorites.
                    startActivityForResult(intent, 0);
                }
            }
        }
    }

    /**
     * Opens this app's store listing through the market scheme, which an installed store app
     * handles. If no activity handles it, the ActivityNotFoundException sends the same package id
     * to the web listing instead.
     */
    private void openPlayStore() {
        String appPackageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Slides the tab strip and the pager's parent RelativeLayout up by the strip's height, then
     * grows the parent by 48 dp to fill the space freed at the bottom. headerHidden makes repeated
     * calls do nothing until showHeader runs.
     */
    private void hideHeader() {
        if (!headerHidden) {
            headerHidden = true;
            ((RelativeLayout) viewPager.getParent()).animate().translationY(-tabStrip.getHeight());
            // The height change waits for the end of the slide, so the parent keeps its measured
            // height while it moves.
            tabStrip.animate().translationY(-tabStrip.getHeight()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Animates the parent's height over 80 ms from its measured height to that
                    // height plus the pixel size of 48 dp. For a parent measured at 1000 px, each
                    // step writes a value between 1000 and 1000 plus that size into its layout
                    // params.
                    @SuppressLint("Recycle") ValueAnimator slideAnimator = ValueAnimator
                            .ofInt(((RelativeLayout) viewPager.getParent()).getMeasuredHeight(),
                                    ((RelativeLayout) viewPager.getParent()).getMeasuredHeight() + CommonUtils.dpToPx(getActivity(), 48.0F));
                    slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (Integer) animation.getAnimatedValue();
                            android.view.ViewGroup.LayoutParams layoutParams = ((RelativeLayout) viewPager.getParent()).getLayoutParams();
                            layoutParams.height = value;
                            ((RelativeLayout) viewPager.getParent()).setLayoutParams(layoutParams);
                        }
                    });
                    slideAnimator.setDuration(80);
                    slideAnimator.start();
                }
            });
        }
    }

    /**
     * Reverses hideHeader by moving both views back. When the move ends, it gives the parent
     * LinearLayout params that match its parent in both directions, which replaces the fixed
     * height the slide animation wrote. It runs even when the header is not hidden.
     */
    private void showHeader() {
        headerHidden = false;
        ((RelativeLayout) viewPager.getParent()).animate().translationY(0);
        tabStrip.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ((RelativeLayout) viewPager.getParent())
                        .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

        });
    }

    /**
     * Only logs each ad event. Loading and showing are done by onActivityResult, onItemClick and
     * applySearch.
     */
    private void attachAdListener() {
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                Log.i("Ads", "onAdClosed");
            }

            public void onAdFailedToLoad(int errorCode) {
                Log.i("Ads", "onAdFailedToLoad. errorCode: " + errorCode);
            }

            public void onAdLeftApplication() {
                Log.i("Ads", "onAdLeftApplication");
            }

            public void onAdLoaded() {
                Log.i("Ads", "onAdLoaded");
            }

            public void onAdOpened() {
                Log.i("Ads", "onAdOpened");
            }
        });
    }

    /**
     * Builds the App Indexing view action for the current page. While no page is set, the title
     * and URL default to this tab's list, chosen by type and by whether the user language is 0.
     * Once a load method has set them, they are used as they stand.
     */
    public Action getAppIndexAction() {
        if (pageTitle == null && pageUrl == null) {
            switch (type) {
                case 0:
                    if (MyApplication.getUserLanguage() == 0) {
                        pageTitle = "Grupos CID-10";
                        pageUrl = "http://www.lookup-pt.example/grupos/";
                    } else {
                        pageTitle = "ICD Blocks";
                        pageUrl = "http://www.lookup-en.example/blocks/";
                    }
                    break;
                case 1:
                    if (MyApplication.getUserLanguage() == 0) {
                        pageTitle = "Categorias CID-10";
                        pageUrl = "http://www.lookup-pt.example/categorias/";
                    } else {
                        pageTitle = "ICD Categories";
                        pageUrl = "http://www.lookup-en.example/categories/";
                    }
                    break;
                case 2:
                    if (MyApplication.getUserLanguage() == 0) {
                        pageTitle = "Códigos CID-10";
                        pageUrl = "http://www.lookup-pt.example/codigos/";
                    } else {
                        pageTitle = "ICD Codes";
                        pageUrl = "http://www.lookup-en.example/codes/";
                    }
                    break;
                default:
                    break;
            }
        }
        // The Thing names the page and its URL; the completed status reports a view that has
        // already been shown.
        Thing object = new Thing.Builder().setName(pageTitle).setUrl(Uri.parse(pageUrl)).build();
        return new Action.Builder(Action.TYPE_VIEW).setObject(object).setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * Shows all blocks of one chapter and points the indexed page at that chapter.
     * setUserVisibleHint calls it when another tab has stored a chapter id.
     */
    public void loadChapter(int chapterId) {
        // Writes -1 back so the stored chapter is consumed and not loaded again the next time this
        // tab becomes visible.
        prefs.edit().putInt("groupsWithChapterId", -1).commit();
        IcdDatabase database = new IcdDatabase(getActivity());
        ArrayList<CategoryItem> groups = database.listGroupsByChapter(chapterId);
        AllCategoryAdapter adapter = new AllCategoryAdapter(groups, getActivity());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnScrollListener(null);
        Chapter chapter = database.getChapter(chapterId);
        // The running action is ended while pageTitle and pageUrl still describe the previous
        // page, since getAppIndexAction reads them; the new values are set only afterwards.
        if (apiClient.isConnected()) {
            AppIndex.AppIndexApi.end(apiClient, getAppIndexAction());
            apiClient.disconnect();
        }
        pageTitle = chapter.getDescription();
        if (MyApplication.getUserLanguage() == 0) {
            // The URL path is the chapter number, a hyphen and the slug of the chapter notes.
            pageUrl = "http://www.lookup-pt.example/capitulos/".concat(chapter.getChapterNumber() + "-"
                    + CommonUtils.slugify(chapter.getNotes()));
        } else {
            pageUrl = "http://www.lookup-en.example/chapters/".concat(chapter.getChapterNumber() + "-"
                    + CommonUtils.slugify(chapter.getNotes()));
        }

        // Reconnects and starts a view action with the new title and URL.
        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, getAppIndexAction());
    }

    /**
     * Shows the categories between two codes and indexes their block. Both range keys are removed
     * first, so a stored range is applied only once.
     */
    public void loadGroupRange(String startRange, String endRange) {
        prefs.edit().remove("categoriesWithGroupsInic").commit();
        prefs.edit().remove("categoriesWithGroupsFim").commit();
        IcdDatabase database = new IcdDatabase(getActivity());
        ArrayList<StandardItem> categories = database.listCategoriesInRange(startRange, endRange);
        AllStandardAdapter adapter = new AllStandardAdapter(categories, getActivity());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnScrollListener(null);
        // The block whose range matches supplies the description for the title and the URL slug.
        // For a range from A00 to A09 in a language other than 0, the title is "Codes A00-A09 "
        // followed by that description.
        CategoryItem group = database.getGroupByRange(startRange, endRange);
        if (apiClient.isConnected()) {
            AppIndex.AppIndexApi.end(apiClient, getAppIndexAction());
            apiClient.disconnect();
        }
        if (MyApplication.getUserLanguage() == 0) {
            pageTitle = "Códigos " + startRange + "-" + endRange + " " + group.getDescription();
            pageUrl = "http://www.lookup-pt.example/grupos/".concat(CommonUtils.slugify(group.getDescription()));
        } else {
            pageTitle = "Codes " + startRange + "-" + endRange + " " + group.getDescription();
            pageUrl = "http://www.lookup-en.example/blocks/".concat(CommonUtils.slugify(group.getDescription()));
        }

        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, getAppIndexAction());
    }

    /**
     * Reloads the first page of this tab's unfiltered list and resets the search bar. The code
     * field shows only on the categories and codes tabs with advanced search on, and the
     * description hint and background change with it. keepPosition keeps the first visible row,
     * which onActivityResult uses after a favorite changes.
     */
    public void refreshList(boolean keepPosition) {
        offset = 0;
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        // -1 marks that no position is to be restored.
        int topItemPosition = keepPosition ? listView.getFirstVisiblePosition() : -1;
        switch (type) {
            case 0:
                groups = new IcdDatabase(getActivity()).listGroups(offset);
                listView.setAdapter(new AllCategoryAdapter(groups, getActivity()));
                cidInput.setVisibility(View.GONE);
                // Clearing a field runs the text watcher once it is attached. During the first
                // call from onActivityCreated no watcher exists yet.
                cidInput.setText("");
                descriptionInput.setHint(getResources().getString(R.string.search_hint_group));
                descriptionInput.setBackgroundDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.background_edittext));
                descriptionInput.setText("");
                favoriteImage.setVisibility(View.GONE);
                break;
            case 1:
                categories = new IcdDatabase(getActivity()).listCategories(offset);
                listView.setAdapter(new AllStandardAdapter(categories, getActivity()));
                if (advancedSearch) {
                    cidInput.setVisibility(View.VISIBLE);
                    descriptionInput.setHint(getResources().getString(R.string.search_hint_categories));
                    descriptionInput.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_edittext_right));
                } else {
                    cidInput.setVisibility(View.GONE);
                    descriptionInput.setHint(getResources().getString(R.string.search_hint_code_categories));
                    descriptionInput.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_edittext));
                }
                cidInput.setText("");
                descriptionInput.setText("");
                favoriteImage.setVisibility(View.GONE);
                break;
            case 2:
                subcategories = new IcdDatabase(getActivity()).listSubcategories(offset, showingFavorites);
                listView.setAdapter(new AllSubcategoryAdapter(subcategories, getActivity()));
                // An empty favorites list hides the list view altogether; any other result shows
                // it again.
                if (subcategories.size() == 0 && showingFavorites) {
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
                if (advancedSearch) {
                    cidInput.setVisibility(View.VISIBLE);
                    descriptionInput.setHint(getResources().getString(R.string.search_hint_subcategories));
                    descriptionInput.setBackgroundDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.background_edittext_right));
                } else {
                    cidInput.setVisibility(View.GONE);
                    descriptionInput.setHint(getResources().getString(R.string.search_hint_code_subcategories));
                    descriptionInput.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_edittext));
                }
                cidInput.setText("");
                descriptionInput.setText("");
                favoriteImage.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // The listeners are set after the switch. This leaves the fragment itself as scroll
        // listener, paging the unfiltered list, even if clearing the fields made the watcher
        // install PagingScrollListener.
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        if (topItemPosition != -1) {
            listView.setSelection(topItemPosition);
            // The redraw is posted so it runs after the list has laid out at the restored
            // position, which makes rows such as a changed favorite star draw again.
            listView.post(new Runnable() {
                public void run() {
                    listView.invalidate();
                    listView.invalidateViews();
                }
            });
        }
    }

    /**
     * Shows the rating dialog. A rating above 3 offers a store review, and any lower rating offers
     * a feedback email; either way the bar turns read-only and the buttons appear. Each choice
     * sends one analytics event under the rating category. The dismiss listener is swapped at each
     * step, so closing the dialog without a button logs the matching negative event.
     */
    @SuppressWarnings("deprecation")
    public void showRatingDialog() {
        final EasyTracker tracker = EasyTracker.getInstance(getActivity());
        final Dialog dialog = new Dialog(getActivity());
        final SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        dialog.setContentView(R.layout.dialog_rating);
        // Closing the dialog before any rating is chosen logs the back action.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                tracker.send(MapBuilder
                        .createEvent(getString(R.string.analytics_rating_category),
                                getString(R.string.analytics_rating_back),
                                null, null).build());
            }
        });

        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser) {
                // Locks the bar so a second touch cannot run this listener again.
                ratingBar.setIsIndicator(true);
                final TextView title = (TextView) dialog.findViewById(R.id.rateTitleTextView);
                final TextView message = (TextView) dialog.findViewById(R.id.rateMessageTextView);
                final LinearLayout buttons = (LinearLayout) dialog.findViewById(R.id.buttonsLayout);
                final Button positive = (Button) dialog.findViewById(R.id.btnPositive);
                final Button neutral = (Button) dialog.findViewById(R.id.btnNotNow);
                // Ratings above 3, such as 4 or 5 stars, take the review path; 3 or less take the
                // feedback path.
                if (rating > 3) {
                    title.setText(R.string.review_thanks);
                    message.setText(getString(R.string.rating_message));
                    buttons.setVisibility(View.VISIBLE);
                    positive.setText(getString(R.string.rating_positive));
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            tracker.send(MapBuilder
                                    .createEvent(getString(R.string.analytics_rating_category),
                                            getString(R.string.analytics_review_action),
                                            getString(R.string.analytics_review_label_negative),
                                            null).build());
                        }
                    });
                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dismiss listener is cleared first so that this dismissal does
                            // not also log the negative event; only the positive one is sent.
                            dialog.setOnDismissListener(null);
                            dialog.dismiss();
                            tracker.send(MapBuilder
                                    .createEvent(getString(R.string.analytics_rating_category),
                                            getString(R.string.analytics_review_action),
                                            getString(R.string.analytics_review_label_positive),
                                            null).build());
                            openPlayStore();
                            // 2000 is one of the two counter values onActivityResult skips, so the
                            // prompt is not shown again after a review.
                            prefs.edit().putInt("review_counter", 2000).commit();
                        }
                    });

                    neutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tracker.send(MapBuilder
                                    .createEvent(getString(R.string.analytics_rating_category),
                                            getString(R.string.analytics_review_action),
                                            getString(R.string.analytics_review_label_negative),
                                            null).build());
                            // Clearing the listener means the later dismissal from the OK button
                            // logs nothing more; the negative event was already sent above.
                            dialog.setOnDismissListener(null);
                            ratingBar.setVisibility(View.GONE);
                            neutral.setVisibility(View.GONE);
                            title.setVisibility(View.VISIBLE);
                            title.setText(getString(R.string.not_now_thanks));
                            message.setText(getString(R.string.not_now_message));
                            positive.setText(getString(R.string.not_now_ok));
                            // From here on the positive button only closes the dialog.
                            positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                } else {
                    // Stored as soon as a low rating is given, before any button is pressed, so
                    // the prompt does not come back whatever the user does next.
                    prefs.edit().putInt("review_counter", 3000).commit();
                    title.setVisibility(View.GONE);
                    message.setText(getString(R.string.feedback_message));
                    buttons.setVisibility(View.VISIBLE);
                    positive.setText(getString(R.string.feedback_positive));
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            tracker.send(MapBuilder
                                    .createEvent(getString(R.string.analytics_rating_category),
                                            getString(R.string.analytics_feedback_action),
                                            getString(R.string.analytics_review_label_negative),
                                            null).build());
                        }

                    });

                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.setOnDismissListener(null);
                            dialog.dismiss();
                            tracker.send(MapBuilder
                                    .createEvent(getString(R.string.analytics_rating_category),
                                            getString(R.string.analytics_feedback_action),
                                            getString(R.string.analytics_feedback_label_positive),
                                            null).build());
                            sendFeedbackEmail();
                        }
                    });

                    neutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tracker.send(MapBuilder
                                    .createEvent(getString(R.string.analytics_rating_category),
                                            getString(R.string.analytics_feedback_action),
                                            getString(R.string.analytics_review_label_negative),
                                            null).build());
                            dialog.setOnDismissListener(null);
                            ratingBar.setVisibility(View.GONE);
                            neutral.setVisibility(View.GONE);
                            title.setVisibility(View.VISIBLE);
                            title.setText(getString(R.string.not_now_thanks));
                            message.setText(getString(R.string.not_now_message));
                            positive.setText(getString(R.string.not_now_ok));
                            positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows all codes of one category and indexes that category. Writing -1 first consumes the id
     * that the categories tab stored on a click.
     */
    public void loadCategory(int categoryId) {
        prefs.edit().putInt("subcategoriesWithCategoriesId", -1).commit();
        IcdDatabase database = new IcdDatabase(getActivity());
        ArrayList<SubcategoryItem> subcategories = database.listSubcategoriesByCategory(categoryId);
        AllSubcategoryAdapter adapter = new AllSubcategoryAdapter(subcategories, getActivity());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnScrollListener(null);
        StandardItem category = database.getCategory(categoryId);
        if (apiClient.isConnected()) {
            AppIndex.AppIndexApi.end(apiClient, getAppIndexAction());
            apiClient.disconnect();
        }
        if (MyApplication.getUserLanguage() == 0) {
            // The URL path is the lowercased category code, a hyphen and the slug of the
            // description.
            pageTitle = "CID " + category.getCode() + " " + category.getDescription();
            pageUrl = "http://www.lookup-pt.example/categorias/".concat(category.getCode().toLowerCase() + "-"
                    + CommonUtils.slugify(category.getDescription()));
        } else {
            pageTitle = "Code " + category.getCode() + " " + category.getDescription();
            pageUrl = "http://www.lookup-en.example/categories/".concat(category.getCode().toLowerCase() + "-"
                    + CommonUtils.slugify(category.getDescription()));
        }

        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, getAppIndexAction());
    }

    /**
     * Opens an email app with the feedback address and subject. ACTION_SENDTO with a bare mailto
     * URI limits the choice to email apps, and resolveActivity checks for one first, so with none
     * installed nothing happens and no exception is thrown.
     */
    public void sendFeedbackEmail() {
        String[] emailAddresses = {"feedback@developer.example"};
        String subject = getString(R.string.email_subject);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Runs after onCreate and onCreateView, so getView() returns the inflated layout here. The
     * order of setup matters: views and listeners come first, then refreshList for the first page,
     * then the text watcher, and applySearch last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Arguments come from newInstance.
            type = arguments.getInt("type");
            deepLink = arguments.getString("deepLinking");
        }

        // A saved type overrides the argument, and deepLink is still read from the arguments,
        // except on the codes tab, where applying the link again would reopen the code screen.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            deepLink = type == 2 ? null : arguments.getString("deepLinking");
        }

        // Only the codes tab opens code screens, so only it builds and preloads the interstitial;
        // on the other tabs interstitialAd stays null.
        if (type == 2) {
            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(getString(R.string.AD_INTERSTITIAL));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            attachAdListener();
        }

        // Built here but first connected in onStart, which runs after this method.
        this.apiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();
        // The pager and tab strip belong to the activity's layout, not to this fragment's view.
        viewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        advancedSearch = prefs.getBoolean("advanced_search", false);
        cidInput = (BackAwareEditText) getView().findViewById(R.id.cidEditText);
        descriptionInput = (BackAwareEditText) getView().findViewById(R.id.descriptionEditText);
        listView = (ListView) getView().findViewById(android.R.id.list);
        searchImage = (ImageView) getView().findViewById(R.id.searchImageView);
        favoriteImage = (ImageView) getView().findViewById(R.id.favoriteImageView);
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both fields empty the icon acts as a search button: it opens the keyboard,
                // focuses the description field and hides the header. Otherwise it acts as a clear
                // button. Either way both fields are cleared, which runs the watcher and resets
                // the results.
                if (cidInput.getText().toString().equals("") && descriptionInput.getText().toString().equals("")) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(descriptionInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,
                            0);
                    descriptionInput.requestFocus();
                    hideHeader();
                }
                searchImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_search));
                cidInput.setText("");
                descriptionInput.setText("");
            }
        });

        cidInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The header hides when a touch on the field ends. Returning false lets the field
                // still take focus and place the cursor.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    hideHeader();
                }

                return false;
            }
        });

        // A back press in the field, reported by BackAwareEditText, brings the header back.
        cidInput.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
            @Override
            public void onBackPressed(BackAwareEditText backEditText) {
                showHeader();
            }
        });
        
        descriptionInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    hideHeader();
                }

                return false;
            }
        });
        
        descriptionInput.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
            @Override
            public void onBackPressed(BackAwareEditText backEditText) {
                showHeader();
            }
        });

        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the filter and its star icon, then reloads the list from the top with the
                // new filter.
                if (!showingFavorites) {
                    favoriteImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_selected));
                    showingFavorites = true;
                } else {
                    favoriteImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
                    showingFavorites = false;
                }
                refreshList(false);
            }
        });

        // Runs before the watcher is attached, so the field clears inside it do not start a
        // search.
        refreshList(false);

        // One watcher serves both fields, so a change in either one runs a search over both.
        TextWatcher allTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The search icon turns into a close icon while either field has text.
                if (cidInput.getText().toString().length() > 0 || descriptionInput.getText().toString().length() > 0) {
                    searchImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_close));
                } else {
                    searchImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_search));
                }

                // Insert the dot after the third character of a typed code
                String cidValue = cidInput.getText().toString();
                // Typing "A001" gives length 4 with a last character other than '.', so the text
                // becomes "A00.1" and the cursor moves to its end. Setting the text runs this
                // watcher again with "A00.1", which is left alone since its length is 5. A
                // four-character value that already ends in a dot is kept as it is.
                if (cidValue.length() == 4 && cidValue.charAt(cidValue.length()-1) != '.') {
                    StringBuilder sb = new StringBuilder();
                    sb.append(cidValue.substring(0, 3));
                    sb.append(".");
                    sb.append(cidValue.substring(3, cidValue.length()));
                    cidInput.setText(sb.toString());
                    cidInput.setSelection(sb.toString().length());
                }

                // When the "notreload" preference is true, this change runs no query. The flag is
                // set back to false below after every change, so it skips one change only.
                if (!prefs.getBoolean("notreload", false)) {
                    IcdDatabase database = new IcdDatabase(getActivity());
                    String cidText = cidInput.getText().toString();
                    // The dot shown in the field is removed before searching, so "A00.1" is looked
                    // up as "A001".
                    cidText = cidText.replace(".", "");
                    // Single quotes are doubled, as in SQL string literals, so "O'Brien" becomes
                    // "O''Brien".
                    cidText = cidText.replaceAll("'", "''");
                    String descriptionText = descriptionInput.getText().toString();
                    descriptionText = descriptionText.replaceAll("'", "''");
                    AllCategoryAdapter adapter;
                    AllStandardAdapter categoryAdapter;
                    AllSubcategoryAdapter subcategoryAdapter;
                    // A new query always starts from the first page.
                    offset = 0;
                    // Without advanced search the code field is hidden and its text is ignored.
                    if (!advancedSearch) {
                        cidText = null;
                    }
                    switch (type) {
                        case 0:
                            // The blocks search passes no code filter.
                            ArrayList<CategoryItem> filteredGroups = database.searchGroups(null, descriptionText, offset);
                            adapter = new AllCategoryAdapter(filteredGroups, getActivity());
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            cidQuery = cidText;
                            descriptionQuery = descriptionText;
                            break;
                        case 1:
                            ArrayList<StandardItem> filteredCategories = database.searchCategories(cidText, descriptionText, offset);
                            categoryAdapter = new AllStandardAdapter(filteredCategories, getActivity());
                            listView.setAdapter(categoryAdapter);
                            categoryAdapter.notifyDataSetChanged();
                            cidQuery = cidText;
                            descriptionQuery = descriptionText;
                            break;
                        case 2:
                            ArrayList<SubcategoryItem> filteredSubcategories = database.searchSubcategories(cidText, descriptionText, offset, showingFavorites);
                            subcategoryAdapter = new AllSubcategoryAdapter(filteredSubcategories, getActivity());
                            listView.setAdapter(subcategoryAdapter);
                            subcategoryAdapter.notifyDataSetChanged();
                            cidQuery = cidText;
                            descriptionQuery = descriptionText;
                            break;
                        default:
                            break;
                    }
                    // Results from here on are paged by PagingScrollListener, which reuses
                    // cidQuery and descriptionQuery.
                    listView.setOnScrollListener(new PagingScrollListener());
                }
                // The reset runs whether or not a query ran.
                prefs.edit().putBoolean("notreload", false).commit();
            }
        };

        cidInput.addTextChangedListener(allTextWatcher);
        descriptionInput.addTextChangedListener(allTextWatcher);
        // Runs after both watchers are attached, so a deep-linked value written into a search
        // field starts a search.
        applySearch(deepLink);
    }

    /**
     * Handles the return from the code screen started with request code 0. It shows a ready
     * interstitial, then either may ask for a rating when the result is not RESULT_OK, or follows
     * the returned choice to another tab or category and updates the row's favorite state.
     * showHeader runs for every result, since using the search field may have hidden the header.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showHeader();
        if (requestCode == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                Log.d("Ads", "The interstitial wasn't loaded yet.");
            }
            // Only a result other than RESULT_OK can lead to the rating prompt. The prompt shows
            // when "review_counter" is 6 or more and is neither 2000 nor 3000, the values
            // showRatingDialog stores: 7 resets to 0 and opens the dialog, while 2000 shows
            // nothing.
            if (resultCode != Activity.RESULT_OK) {
                int counter = prefs.getInt("review_counter", 0);
                if (counter >= 6 && counter != 2000 && counter != 3000) {
                    prefs.edit().putInt("review_counter", 0).commit();
                    showRatingDialog();
                }

                return;
            }

            int selected = data.getExtras().getInt("selected");
            int capituloId = data.getExtras().getInt("capituloId");
            String grupoCatinic = data.getExtras().getString("grupoCatinic");
            String grupoCatfim = data.getExtras().getString("grupoCatfim");
            int categoriaId = data.getExtras().getInt("categoriaId");

            // selected picks the action. 1000 stores the chapter and moves to page 2, and 2000
            // stores the group range and moves to page 3. 3000 loads the category into this list,
            // and other values go straight to the favorites check.
            switch (selected) {
                case 1000:
                    prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                    prefs.edit().putInt("groupsWithChapterId", capituloId).commit();
                    // The preference is committed before the page switch, which is posted with a
                    // 50 ms delay, so the target tab finds the value when its setUserVisibleHint
                    // runs.
                    viewPager.postDelayed(new Runnable() {
                        public void run() {
                            viewPager.setCurrentItem(2, true);
                        }
                    }, 50);
                    break;
                case 2000:
                    prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                    prefs.edit().putString("categoriesWithGroupsInic", grupoCatinic).commit();
                    prefs.edit().putString("categoriesWithGroupsFim", grupoCatfim).commit();
                    viewPager.postDelayed(new Runnable() {
                        public void run() {
                            viewPager.setCurrentItem(3, true);
                        }
                    }, 50);
                    break;
                case 3000:
                    loadCategory(categoriaId);
                    break;
                default:
                    break;
            }

            if (data.getExtras().getBoolean("updateFavorites", false)) {
                // With the favorites filter on, the changed code may have to appear or disappear,
                // so the whole list reloads at the same position.
                if (showingFavorites) {
                    refreshList(true);
                } else {
                    int subcategoryPosition = data.getExtras().getInt("position");
                    AllSubcategoryAdapter adapter = (AllSubcategoryAdapter) listView.getAdapter();
                    // A code opened from the code screen's own list comes back with position -1
                    // and is looked up by id; one that this list does not hold is left alone.
                    for (int i = 0; subcategoryPosition < 0 && i < adapter.getCount(); i++) {
                        if (adapter.getSubcategory(i).getItemId() == data.getExtras().getInt("subcategoryId")) {
                            subcategoryPosition = i;
                        }
                    }
                    if (subcategoryPosition < 0) {
                        return;
                    }
                    // Only this row changes: its favorite flag is updated in the adapter and, if
                    // the row is on screen, its view is rebound in place.
                    SubcategoryItem subcategory = adapter.getSubcategory(subcategoryPosition);
                    subcategory.setFavorite(data.getExtras().getBoolean("isFavorite", false));
                    adapter.setSubcategory(subcategoryPosition, subcategory);
                    int topItemPos = listView.getFirstVisiblePosition();
                    // Turns the adapter position into an index among the visible rows: position 20
                    // with row 15 at the top gives child 5. For a row off screen, getChildAt
                    // returns null and getView builds a view that is not shown; the row picks up
                    // the new flag when it scrolls in.
                    int childIndex = subcategoryPosition - topItemPos;
                    View view = listView.getChildAt(childIndex);
                    listView.getAdapter().getView(subcategoryPosition, view, listView);
                }
            }

        }
    }

    /**
     * Restores what onSaveInstanceState saved. onActivityCreated reads type again and replaces
     * deepLink, so showingFavorites is the one value restored only here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            deepLink = savedInstanceState.getString("deepLinking");
            showingFavorites = savedInstanceState.getBoolean("showingFavorites");
        }
    }

    /**
     * The layout holds the two search fields, the search and star images, and the list with the id
     * android.R.id.list that ListFragment expects.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_standard, container, false);
    }

    /**
     * Drills down from a tapped row. On the blocks and categories tabs it stores the target under
     * the key that the next tab reads, pushes the current page onto the "backstack" preference,
     * and switches the pager after 50 ms. On the codes tab it opens the code screen.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The backstack of pager pages, read from the "backstack" preference and
        // defaulting to an empty list.
        ArrayList<Integer> backstack = null;
        try {
            String backstackSerialized = prefs.getString("backstack",
                    BackstackSerializer.serialize(new ArrayList<Integer>()));
            // BackstackSerializer decodes the stored string. A missing key decodes the serialized
            // empty list, so the stack then starts empty.
            backstack = (ArrayList<Integer>) BackstackSerializer.deserialize(backstackSerialized);
        } catch (IOException e) {
            e.printStackTrace();
        }
        switch (type) {
            case 0:
                CategoryItem group = (CategoryItem) listView.getAdapter().getItem(position);
                // The range is committed at once; the backstack write below is committed only by
                // the final editor.commit().
                editor.putString("categoriesWithGroupsInic", group.getStartCode()).commit();
                editor.putString("categoriesWithGroupsFim", group.getEndCode()).commit();
                try {
                    // 2 is pushed when leaving the blocks list and 3 when leaving the categories
                    // list, before the pager moves on.
                    backstack.add(2);
                    editor.putString("backstack", BackstackSerializer.serialize(backstack));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                viewPager.postDelayed(new Runnable() {
                    public void run() {
                        viewPager.setCurrentItem(3, true);
                    }
                }, 50);
                break;
            case 1:
                StandardItem category = (StandardItem) listView.getAdapter().getItem(position);
                editor.putInt("subcategoriesWithCategoriesId", category.getItemId()).commit();
                try {
                    backstack.add(3);
                    editor.putString("backstack", BackstackSerializer.serialize(backstack));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                viewPager.postDelayed(new Runnable() {
                    public void run() {
                        viewPager.setCurrentItem(0, true);
                    }
                }, 50);
                break;
            case 2:
                if (!interstitialAd.isLoaded()) {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
                Intent subcategoryIntent = new Intent(getActivity(), SubcategoryActivity.class);
                SubcategoryItem subcategoryItem = (SubcategoryItem) listView.getAdapter().getItem(position);
                subcategoryIntent.putExtra("categoryId", subcategoryItem.getCategoryId());
                subcategoryIntent.putExtra("subcategoryId", subcategoryItem.getItemId());
                // The position lets onActivityResult update this row when its favorite state
                // changes.
                subcategoryIntent.putExtra("position", position);
                startActivityForResult(subcategoryIntent, 0);
                break;
            default:
                break;
        }
        // Commits the serialized backstack, which the putString calls only staged.
        editor.commit();
    }

    /**
     * Saves the three values that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("type", type);
        savedInstanceState.putString("deepLinking", deepLink);
        savedInstanceState.putBoolean("showingFavorites", showingFavorites);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Pages the unfiltered list. When the last row is visible, the page at the new offset is
     * appended, as PagingScrollListener does for search results, but through the list methods that
     * take no query.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
            offset += 15;
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            IcdDatabase database = new IcdDatabase(getActivity());
            switch (type) {
                case 0:
                    ArrayList<CategoryItem> groups = ((AllCategoryAdapter) listView.getAdapter()).getItems();
                    // The page at the new offset is queried once for the size check and once more
                    // for appending.
                    if (database.listGroups(offset).size() > 0) {
                        groups.addAll(database.listGroups(offset));
                        groupAdapter = new AllCategoryAdapter(groups, getActivity());
                        listView.setAdapter(groupAdapter);
                        groupAdapter.notifyDataSetChanged();
                        listView.setSelection(firstVisiblePosition);
                    }
                    break;
                case 1:
                    ArrayList<StandardItem> categories = ((AllStandardAdapter) listView.getAdapter()).getItems();
                    if (database.listCategories(offset).size() > 0) {
                        categories.addAll(database.listCategories(offset));
                        categoryAdapter = new AllStandardAdapter(categories, getActivity());
                        listView.setAdapter(categoryAdapter);
                        categoryAdapter.notifyDataSetChanged();
                        listView.setSelection(firstVisiblePosition);
                    }
                    break;
                case 2:
                    ArrayList<SubcategoryItem> subcategories = ((AllSubcategoryAdapter) listView.getAdapter()).getItems();
                    // Paging on the codes tab keeps the favorites filter.
                    ArrayList<SubcategoryItem> filteredSubcategories = database.listSubcategories(offset, showingFavorites);
                    if (filteredSubcategories.size() > 0) {
                        subcategories.addAll(filteredSubcategories);
                        subcategoryAdapter = new AllSubcategoryAdapter(subcategories, getActivity());
                        listView.setAdapter(subcategoryAdapter);
                        subcategoryAdapter.notifyDataSetChanged();
                        listView.setSelection(firstVisiblePosition);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Starts the view action for whatever page is current when the fragment starts; onStop ends
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();

        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, getAppIndexAction());
    }

    @Override
    public void onStop() {
        // The action is ended only on a connected client, and the client is disconnected before
        // the framework's onStop runs.
        if (apiClient.isConnected()) {
            AppIndex.AppIndexApi.end(apiClient, getAppIndexAction());
            apiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * The pager calls this when the page becomes visible or hidden; only the visible case does
     * anything.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Clearing a visible field fires the text watcher and reloads the list. Any pending
        // drill-down is applied afterwards on top of it, so this order matters. The pager also
        // calls this before the fragment is attached, when there is no activity yet.
        if (isVisibleToUser && getActivity() != null) {
            if (cidInput != null && cidInput.getVisibility() == View.VISIBLE) {
                // A pending "notreload" is kept for the description field's clear, which reloads.
                boolean notReload = prefs.getBoolean("notreload", false);
                cidInput.setText("");
                prefs.edit().putBoolean("notreload", notReload).commit();
            }

            if (descriptionInput != null && descriptionInput.getVisibility() == View.VISIBLE) {
                descriptionInput.setText("");
            }

            // The screen name set with "&cd" goes out with the app view hit sent at the end of
            // this method.
            Tracker tracker = EasyTracker.getInstance(getActivity());
            int targetId = -1;
            prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            switch (type) {
                case 0:
                    tracker.set("&cd", "blocks");
                    // -1 means no chapter is waiting; loadChapter consumes a stored one.
                    targetId = prefs.getInt("groupsWithChapterId", -1);
                    if (targetId != -1) {
                        loadChapter(targetId);
                    }
                    break;
                case 1:
                    tracker.set("&cd", "categories");
                    String grupoCatInic = prefs.getString("categoriesWithGroupsInic", null);
                    String grupoCatFim = prefs.getString("categoriesWithGroupsFim", null);
                    // A range is applied only when both ends are stored.
                    if (grupoCatInic != null && grupoCatFim != null) {
                        loadGroupRange(grupoCatInic, grupoCatFim);
                    }
                    break;
                case 2:
                    tracker.set("&cd", "codes");
                    targetId = prefs.getInt("subcategoriesWithCategoriesId", -1);
                    if (targetId != -1) {
                        loadCategory(targetId);
                    }
                    break;
                default:
                    break;
            }
            tracker.send(MapBuilder.createAppView().build());
        }
    }

}
