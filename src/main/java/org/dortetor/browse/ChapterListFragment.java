/*
 * Shows a list of chapters on one page of a ViewPager and lets the user filter it by description.
 * onActivityCreated looks up views in both the host activity and the fragment's own layout, then
 * fills the list from ChapterRepository. It also wires the listeners: typing reruns an IcdDatabase
 * search through a TextWatcher, touching the search field slides the tab strip and pager container
 * up, and the back key slides them back down. Tapping a chapter writes its id and a one-entry
 * backstack to the package-named SharedPreferences, then moves the pager to page 2. Between
 * onStart and onStop the fragment reports an app-indexing view action through a GoogleApiClient.
 */
package org.dortetor.browse;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.ArrayList;

import org.dortetor.MyApplication;
import org.dortetor.R;
import org.dortetor.adapter.ChapterAdapter;
import org.dortetor.data.IcdDatabase;
import org.dortetor.commons.BackAwareEditText;
import org.dortetor.commons.BackstackSerializer;
import org.dortetor.commons.CommonUtils;
import org.dortetor.commons.PagerSlidingTabStrip;
import org.dortetor.database.ChapterRepository;
import org.dortetor.model.Chapter;

@SuppressLint("ValidFragment")
public class ChapterListFragment extends ListFragment {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private BackAwareEditText cidEditText;
    private BackAwareEditText descriptionEditText;
    private ImageView searchImage;
    /**
     * Passed as the mode argument of searchChapters; showChapters sets it to 0, and no other shown
     * code changes it.
     */
    private int searchMode = 0;
    private ListView listView;
    private ImageView favoriteImage;
    private String deepLink = null;
    private SharedPreferences preferences;
    /**
     * Stops hideHeader from running its animations again while the header is already up;
     * showHeader clears it.
     */
    private boolean barsHidden = false;
    private GoogleApiClient apiClient;
    private String title;
    private String url;

    /**
     * The deep link travels in the arguments bundle under "deepLinking", the same key that
     * onCreate and onSaveInstanceState use for saved state.
     */
    public static final ChapterListFragment newInstance(String deepLink) {
        ChapterListFragment fragment = new ChapterListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deepLinking", deepLink);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Slides the pager's parent and the tab strip up by the strip's height, then grows the parent
     * so it fills the space the strip left.
     */
    private void hideHeader() {

        if (!barsHidden) {
            barsHidden = true;

            ((RelativeLayout) viewPager.getParent()).animate().translationY(-tabStrip.getHeight());
            tabStrip.animate().translationY(-tabStrip.getHeight()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Animates the parent's height from its current measured value to that value
                    // plus 48dp over 80 ms; for example, if the parent measures 600 px and dpToPx
                    // returns 96, each frame sets a height between 600 and 696.
                    ValueAnimator animator = ValueAnimator.ofInt(((RelativeLayout) viewPager.getParent()).getMeasuredHeight(),
                            ((RelativeLayout) viewPager.getParent()).getMeasuredHeight() + CommonUtils.dpToPx(getActivity(), 48));
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int newValue = (Integer) animation.getAnimatedValue();

                            ViewGroup.LayoutParams params = ((RelativeLayout) viewPager.getParent()).getLayoutParams();
                            params.height = newValue;
                            ((RelativeLayout) viewPager.getParent()).setLayoutParams(params);
                        }
                    });
                    animator.setDuration(80);
                    animator.start();
                }
            });
        }

    }

    /**
     * Undoes hideHeader by moving both views back to translation 0 and, once the strip's animation
     * ends, giving the parent MATCH_PARENT in both dimensions.
     */
    private void showHeader() {
        barsHidden = false;

        ((RelativeLayout) viewPager.getParent()).animate().translationY(0);
        tabStrip.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                ((RelativeLayout) viewPager.getParent()).setLayoutParams(params);

            }
        });
    }

    /**
     * Chooses the title and URL by language, with 0 selecting the Portuguese pair, and stores them
     * in fields as a side effect; onStart and onStop both call it, so start and end report the
     * same page as long as the language has not changed.
     */
    public Action getIndexAction() {
        if (MyApplication.getUserLanguage() == 0) {
            title = "Capítulos CID-10";
            url = "http://pt.medlookup.example/capitulos/";
        } else {
            title = "ICD Chapters";
            url = "http://www.medlookup.example/chapters";
        }

        Thing thing = new Thing.Builder()
                .setName(title)
                .setUrl(Uri.parse(url))
                .build();

        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(thing)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * Resets the page to the unfiltered chapter list with the description field empty and the code
     * field and favorite icon hidden.
     */
    public void showChapters() {
        searchMode = 0;
        ArrayList<Chapter> firstPageItems = new ChapterRepository(getActivity()).getChapters();
        ChapterAdapter chaptersAdapter = new ChapterAdapter(firstPageItems, getActivity());
        listView.setAdapter(chaptersAdapter);
        descriptionEditText.setHint(this.getResources().getString(R.string.search_hint_chapter));
        descriptionEditText.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_edittext));
        cidEditText.setVisibility(View.GONE);
        descriptionEditText.setText("");
        favoriteImage.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            deepLink = bundle.getString("deepLinking");
        }

        if (savedInstanceState != null) {
            deepLink = bundle.getString("deepLinking");
        }

        apiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();

        // The pager and tab strip belong to the host activity's layout, so they are looked up
        // there; the other views come from this fragment's own view and exist only after
        // onCreateView.
        viewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);
        listView = (ListView) getView().findViewById(android.R.id.list);
        cidEditText = (BackAwareEditText) getView().findViewById(R.id.cidEditText);
        descriptionEditText = (BackAwareEditText) getView().findViewById(R.id.descriptionEditText);
        searchImage = (ImageView) getView().findViewById(R.id.searchImageView);
        favoriteImage = (ImageView) getView().findViewById(R.id.favoriteImageView);
        // This is the same package-named preferences file that the item click handler writes to.
        preferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

        searchImage.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                // With both fields empty the button acts as "start search": it forces the soft
                // keyboard, focuses the description field and raises the header. Otherwise it acts
                // as "clear".
                if (cidEditText.getText().toString().equals("") && descriptionEditText.getText().toString().equals("")) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(descriptionEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    descriptionEditText.requestFocus();
                    hideHeader();
                }
                // In both cases the icon returns to the search image and both fields are emptied;
                // emptying the description field passes through the watcher, which reloads the
                // list for an empty query.
                searchImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_search));
                cidEditText.setText("");
                descriptionEditText.setText("");
            }
        });

        descriptionEditText.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the release of a touch raises the header; returning false lets the EditText
                // handle the touch as usual.
                if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    hideHeader();
                }
                return false;
            }
        });

        descriptionEditText.setBackPressedListener(new BackAwareEditText.BackPressedListener() {

            @Override
            public void onBackPressed(BackAwareEditText editText) {
                showHeader();
            }
        });

        showChapters();

        TextWatcher descriptionWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // The close icon shows while either field holds text, so a later button tap clears
                // the fields instead of opening the keyboard.
                if (cidEditText.getText().toString().length() > 0
                        || descriptionEditText.getText().toString().length() > 0) {
                    searchImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_close));
                } else {
                    searchImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_search));
                }

                // A true "notreload" flag skips exactly one reload, because the flag is written
                // back to false after every text change.
                if (!preferences.getBoolean("notreload", false)) {
                    IcdDatabase db = new IcdDatabase(getActivity());
                    // Single quotes are doubled for an SQL string literal, so "Crohn's" becomes
                    // "Crohn''s" before it reaches searchChapters.
                    String description = descriptionEditText.getText().toString().replaceAll("'", "''");
                    ArrayList<Chapter> searchedItems = db.searchChapters(description, searchMode);
                    ChapterAdapter chaptersAdapter = new ChapterAdapter(searchedItems, getActivity());
                    listView.setAdapter(chaptersAdapter);
                    chaptersAdapter.notifyDataSetChanged();

                }

                preferences.edit().putBoolean("notreload", false).commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) {

            }
        };

        // This call runs before the watcher is attached on the next line, so its setText("") does
        // not start a search.
        showChapters();

        descriptionEditText.addTextChangedListener(descriptionWatcher);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Chapter chapter = (Chapter) listView.getAdapter().getItem(position);
                int chapterId = chapter.getItemId();

                ArrayList<Integer> backstack = new ArrayList<Integer>();


                // The chapter and a backstack of [1] are stored for the next page to read.
                // They are committed before the page switch is posted.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getPackageName(),
                        Context.MODE_PRIVATE).edit();
                editor.putInt("groupsWithChapterId", chapterId);


                // If serialization throws, the "backstack" key is left as it was, but the chapter
                // id is still committed on the next step.
                try {
                    backstack.add(1);
                    editor.putString("backstack", BackstackSerializer.serialize(backstack));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                editor.commit();

                viewPager.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Smoothly scrolls the pager to the page at index 2.
                        viewPager.setCurrentItem(2, true);

                    }
                }, 50);

            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the deep link that onSaveInstanceState stored under the same key.
            deepLink = savedInstanceState.getString("deepLinking");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_standard, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("deepLinking", deepLink);

    }

    @Override
    public void onStart() {
        super.onStart();

        // connect() returns without waiting, so start is issued right after connecting has been
        // requested.
        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, getIndexAction());
    }

    @Override
    public void onStop() {
        // The end action is sent, and the client disconnected, only when the client reports that
        // it is connected.
        if (apiClient.isConnected()) {
            AppIndex.AppIndexApi.end(apiClient, getIndexAction());
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            return;
        }

        // This method can run before onActivityCreated has assigned the views, hence the null
        // checks; fields that are visible are emptied each time the page comes into view.
        if (cidEditText != null) {
            if (cidEditText.getVisibility() == View.VISIBLE) {
                cidEditText.setText("");
            }
        }
        if (descriptionEditText != null) {
            if (descriptionEditText.getVisibility() == View.VISIBLE) {
                descriptionEditText.setText("");
            }
        }
        // Sends a screen view with the custom dimension "&cd" set to "chapters" each time the page
        // becomes visible.
        Tracker defaultTracker = EasyTracker.getInstance(getActivity());
        defaultTracker.set("&cd", "chapters");
        defaultTracker.send(MapBuilder.createAppView().build());

    }

}
