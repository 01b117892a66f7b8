/*
 * Hosts the app's tabbed pager and everything around it: on creation it counts launches to
 * schedule remove-ads prompts and maps an incoming link to a language, a starting tab and an
 * initial code, then builds the pager adapter and the banner ad. Language switches and the
 * advanced-search toggle both write to the package-named shared preferences and restart the
 * activity, so a fresh onCreate rebuilds the tabs under the new settings. The same preferences
 * hold the launch counter and popup flags, review markers, and a serialized page backstack that
 * onBackPressed pops before falling back to normal back handling.
 */
package org.dortetor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.dortetor.adapter.TabsPagerAdapter;
import org.dortetor.commons.BackstackSerializer;
import org.dortetor.commons.CommonUtils;
import org.dortetor.commons.PagerSlidingTabStrip;

public class MainActivity extends ActionBarActivity implements OnClickListener {

    /**
     * Each time the adapter is replaced it is followed by pager.setAdapter and
     * tabStrip.setViewPager, and the adapter itself is given both views.
     */
    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Set either by resolveIntent with a starting code or by onCreate with no code when still
     * null; setLanguage replaces it before restarting.
     */
    private TabsPagerAdapter adapter;
    /**
     * Only the bottom banner loads ads; the top one is hidden in onCreate.
     */
    private AdView topAdView, bottomAdView;
    private ImageView removeAdBottomView;
    /**
     * Left package-private because TopAdListener toggles it.
     */
    ImageView removeAdTopView;

    // Returns the tab to open for a link intent, or -1 when there is none
    private int resolveIntent(String action, Uri data) {

        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // Only a VIEW intent carrying a link is handled; launcher starts and restarts without data
        // return -1, so the pager stays on its default tab.
        if (Intent.ACTION_VIEW.equals(action) && (data != null)) {
            String link = data.toString();

            int languageInUse;
            // A link containing "cid-10" selects language 0 (Portuguese in setLanguage) and any
            // other link 1. On a mismatch with the stored choice, setLanguage restarts this
            // activity with the same link, and the new instance then finds the languages equal.
            if (link.contains("cid-10")) {
                languageInUse = 0;
            } else {
                languageInUse = 1;
            }
            // A missing language_users key counts as 1, so a first-time link to the other host
            // still triggers the switch.
            if (pref.getInt("language_users", 1) != languageInUse) {
                setLanguage(pref, data, languageInUse);
            }

            int startingPage = -1;

            // Strip the scheme and host, leaving the link type and code
            link = link.replace("http://", "");
            link = link.replace("www.", "");
            link = link.replace("cid-10.org/", "");
            link = link.replace("icd-code.org/", "");
            // The bare host forms are removed after the slash forms, so a link that is only the
            // host reduces to an empty string and matches no path type.
            link = link.replace("cid-10.org", "");
            link = link.replace("icd-code.org", "");
            // Limit 2 splits only at the first slash, so "codes/A00/x" gives type "codes" and code
            // "A00/x"; split always yields at least one element, so pathType is always set.
            String[] linkParts = link.split("/", 2);

            String pathType;
            if (linkParts.length > 0) {
                pathType = linkParts[0];
                String code;
                // A trailing slash leaves an empty second part, which is handled like a bare type
                // link and only picks a tab.
                if ((linkParts.length > 1) && (!linkParts[1].equals(""))) {
                    code = linkParts[1];

                    // Each type accepts both the Portuguese and the English path word.
                    if (pathType.equals("codigos") || pathType.equals("codes")) {

                        if ((code != null) && (!code.equals(""))) {
                            // Codes drop hyphens and keep at most four characters, so "A00-0"
                            // becomes "A000".
                            code = code.replaceAll("-", "");
                            code = code.substring(0, Math.min(4, code.length()));
                            // The adapter built here is kept by onCreate, which only creates a
                            // default one when adapter is still null.
                            adapter = new TabsPagerAdapter(getSupportFragmentManager(), this, tabStrip, pager, 0, code);
                        }
                        startingPage = 0;
                    } else {

                        if (pathType.equals("capitulos") || pathType.equals("chapters")) {

                            if ((code != null) && (!code.equals(""))) {
                                code = code.replaceAll("-", "");
                                // Chapter codes go through CommonUtils.toChapterCode after hyphens
                                // are removed, and open on tab 2.
                                code = CommonUtils.toChapterCode(code);
                                adapter = new TabsPagerAdapter(getSupportFragmentManager(), this, tabStrip, pager, 2, code);
                            }
                            startingPage = 2;
                        } else {

                            if (pathType.equals("grupos") || pathType.equals("blocks")) {

                                if ((code != null) && (!code.equals(""))) {
                                    // Block ranges keep their separator as a space, so "A00-B99"
                                    // becomes "A00 B99", and open on tab 3.
                                    code = code.replaceAll("-", " ");
                                    adapter = new TabsPagerAdapter(getSupportFragmentManager(), this, tabStrip, pager, 3, code);
                                }
                                startingPage = 3;
                            } else {

                                if (pathType.equals("categorias") || pathType.equals("categories")) {

                                    if ((code != null) && (!code.equals(""))) {
                                        code = code.replaceAll("-", "");
                                        // Categories keep at most three characters, so "A00-0"
                                        // gives "A00". They open in the codes tab (0).
                                        code = code.substring(0, Math.min(3, code.length()));
                                        adapter = new TabsPagerAdapter(getSupportFragmentManager(), this, tabStrip, pager, 0, code);
                                    }
                                    startingPage = 0;
                                }
                            }
                        }
                    }
                } else {

                    // Without a code the tab indices differ from the code branch: codes select 0,
                    // chapters 1, blocks 2 and categories 3.
                    if (pathType.equals("codigos") || pathType.equals("codes")) {
                        startingPage = 0;
                    } else {

                        if (pathType.equals("capitulos") || pathType.equals("chapters")) {
                            startingPage = 1;
                        } else {

                            if (pathType.equals("grupos") || pathType.equals("blocks")) {
                                startingPage = 2;
                            } else {

                                if (pathType.equals("categorias") || pathType.equals("categories")) {
                                    startingPage = 3;
                                }
                            }
                        }
                    }
                }
            }
            // Stays -1 for an unknown type, which onCreate treats as no tab change.
            return startingPage;
        } else {
            return -1;
        }
    }

    /**
     * Adds one to launches_counter and shows the remove-ads dialog at thresholds 3, 9, 27 and 60,
     * each earlier threshold gated by its own flag so it fires once. For example, the third
     * counted launch finds popup_3days false and the count 3, shows the dialog and sets the flag;
     * nothing more shows until the count reaches 9.
     */
    private void countLaunches(SharedPreferences pref) {
        int launchesCounter = pref.getInt("launches_counter", 0) + 1;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("launches_counter", launchesCounter);
        // commit writes synchronously, so the re-read below sees the new count.
        editor.commit();

        launchesCounter = pref.getInt("launches_counter", 0);

        if (!pref.getBoolean("popup_3days", false)) {
            if (launchesCounter >= 3) {
                showRemoveAdsDialog(false);
                editor.putBoolean("popup_3days", true);
                editor.apply();
            }
        } else {
            if (!pref.getBoolean("popup_9days", false)) {
                if (launchesCounter >= 9) {
                    showRemoveAdsDialog(false);
                    editor.putBoolean("popup_9days", true);
                    editor.apply();
                }
            } else {
                if (!pref.getBoolean("popup_27days", false)) {
                    if (launchesCounter >= 27) {
                        showRemoveAdsDialog(false);
                        editor.putBoolean("popup_27days", true);
                        editor.apply();
                    }
                } else {
                    // popup_60days is not set here, only by the dialog's never-ask button; instead
                    // the counter resets to 0 while the three earlier flags stay true, so this
                    // final prompt repeats every 60 counted launches until the user opts out.
                    if (!pref.getBoolean("popup_60days", false)) {
                        if (launchesCounter >= 60) {
                            showRemoveAdsDialog(true);
                            editor.putInt("launches_counter", 0);
                            editor.commit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the store listing for this package name with ".pro" appended, trying the market:
     * scheme first and the web store page when no app handles it.
     */
    private void openProVersion() {
        String pack = getPackageName();
        String proPackage = pack + ".pro";

        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + proPackage)));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + proPackage)));
        }
    }

    /**
     * Same fallback as openProVersion, but for this app's own listing; used after a high rating.
     */
    private void openMarketPage() {
        String pack = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pack)));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pack)));
        }
    }

    /**
     * Shows a list dialog whose positions map directly to language codes, 0 Portuguese and 1
     * English; picking the current language just closes it. Always returns true.
     */
    private boolean showLanguageDialog() {
        final String[] items = new String[]{getString(R.string.idioma_portugues), getString(
                R.string.idioma_ingles)};
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        View view = getLayoutInflater().inflate(R.layout.custom, null);
        dialog.setView(view);
        dialog.setTitle(getString(R.string.idioma_idiomas));
        ListView languageList = (ListView) view.findViewById(R.id.listView1);
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, items);
        languageList.setAdapter(languageAdapter);

        languageList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

                // setLanguage restarts the activity; passing null data means the new instance
                // opens on its default tab.
                switch (position) {
                    case 0:
                        if (pref.getInt("language_users", 1) != 0) {
                            setLanguage(pref, null, 0);
                        }
                        dialog.dismiss();
                        break;

                    case 1:
                        if (pref.getInt("language_users", 1) != 1) {
                            setLanguage(pref, null, 1);
                        }
                        dialog.dismiss();
                        break;
                }

            }
        });
        dialog.show();

        return true;
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI matches only email apps; when none is installed
     * resolveActivity returns null and nothing happens.
     */
    public void sendFeedbackEmail() {
        String[] TO = {"support@mail.example"};
        String emailSubject = getString(R.string.email_subject);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    /**
     * Stores lang under both language_users and language, sets the process default Locale and the
     * base context's resources to pt or en, rebuilds the pager, then restarts MainActivity so
     * every screen reloads its strings. Passing the link data on lets the new instance's
     * resolveIntent open the same page, and since the stored language now matches, it does not
     * restart again.
     */
    public void setLanguage(SharedPreferences pref, Uri data, int lang) {
        if (lang == 0) {
            // commit rather than apply, so the values are written before the restarted activity
            // reads them.
            pref.edit().putInt("language_users", 0).commit();
            pref.edit().putInt("language", 0).commit();
            Locale locale = new Locale("pt");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext()
                    .getResources().getDisplayMetrics());

            // An adapter with -1 and null has no starting code; it serves only until finish()
            // below replaces the activity.
            adapter = new TabsPagerAdapter(getSupportFragmentManager(), this, tabStrip, pager, -1, null);
            pager.setAdapter(adapter);
            tabStrip.setViewPager(pager);
            tabStrip.setShouldExpand(true);
            pager.setOffscreenPageLimit(4);

        } else {
            pref.edit().putInt("language_users", 1).commit();
            pref.edit().putInt("language", 1).commit();
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext()
                    .getResources().getDisplayMetrics());

            adapter = new TabsPagerAdapter(getSupportFragmentManager(), this, tabStrip, pager, -1, null);
            pager.setAdapter(adapter);
            tabStrip.setViewPager(pager);
            tabStrip.setShouldExpand(true);
            pager.setOffscreenPageLimit(4);
        }

        // An explicit intent to this class; without data it is a plain restart.
        Intent i = new Intent(this, MainActivity.class);
        if (data != null) {
            i.setAction(Intent.ACTION_VIEW);
            i.setData(data);
        }
        startActivity(i);
        finish();
    }

    /**
     * neverAsk adds a third button that sets popup_60days, ending the repeating 60-launch prompt
     * in countLaunches. Otherwise both variants offer upgrade, which logs a positive event and
     * opens the pro listing, or not now, which logs a negative event.
     */
    public void showRemoveAdsDialog(boolean neverAsk) {

        final EasyTracker easyTracker = EasyTracker.getInstance(this);

        if (neverAsk) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.popup_remove_ads_title);
            builder.setMessage(R.string.popup_remove_ads_message);

            builder.setPositiveButton(R.string.popup_yes,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_upgrade_category), getString(
                                    R.string.analytics_upgrade_action_positive), null, null)
                                    .build());
                            openProVersion();
                        }
                    });

            builder.setNeutralButton(R.string.popup_not_now,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_upgrade_category), getString(
                                    R.string.analytics_upgrade_action_negative), null, null)
                                    .build());
                        }
                    });

            // Shares the negative action with not now but adds a label, so the opt-out can be told
            // apart in analytics.
            builder.setNegativeButton(R.string.popup_not_ask_anymore,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences pref = getSharedPreferences(getPackageName(),
                                    MODE_PRIVATE);
                            pref.edit().putBoolean("popup_60days", true).apply();
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_upgrade_category), getString(
                                    R.string.analytics_upgrade_action_negative), getString(
                                    R.string.analytics_upgrade_label), null).build());
                        }
                    });

            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.popup_remove_ads_title);
            builder.setMessage(R.string.popup_remove_ads_message);

            builder.setPositiveButton(R.string.popup_yes,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_upgrade_category), getString(
                                    R.string.analytics_upgrade_action_positive), null, null)
                                    .build());
                            openProVersion();
                        }
                    });

            builder.setNegativeButton(R.string.popup_not_now,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_upgrade_category), getString(
                                    R.string.analytics_upgrade_action_negative), null, null)
                                    .build());
                        }
                    });

            builder.show();
        }
    }

    /**
     * Builds a one-shot rating dialog: the first star change locks the bar and switches the dialog
     * to a review request for more than 3 stars or to a feedback request otherwise, each logging
     * which way the user left.
     */
    public void showRatingDialog() {

        final EasyTracker easyTracker = EasyTracker.getInstance(this);

        final Dialog dialog = new Dialog(this);

        final SharedPreferences pref = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);

        dialog.setContentView(R.layout.dialog_rating);

        // Logged when the user backs out before rating; replaced once a rating is given so the
        // later exit is reported under the matching action.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                easyTracker.send(MapBuilder.createEvent(getString(
                        R.string.analytics_rating_category), getString(
                        R.string.analytics_rating_back), null, null).build());
            }
        });

        final RatingBar rb = (RatingBar) dialog.findViewById(R.id.ratingBar);
        rb.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
                // Making the bar an indicator stops further changes, so this setup runs once per
                // dialog.
                rb.setIsIndicator(true);
                final TextView title = (TextView) dialog.findViewById(R.id.rateTitleTextView);
                final TextView message = (TextView) dialog.findViewById(R.id.rateMessageTextView);
                final LinearLayout buttons = (LinearLayout) dialog.findViewById(R.id.buttonsLayout);
                final Button btnPositive = (Button) dialog.findViewById(R.id.btnPositive);
                final Button btnNotNow = (Button) dialog.findViewById(R.id.btnNotNow);

                // Strictly greater than 3.0, so 3 stars goes to the feedback path and 4 or 5 to
                // the review path.
                if (rating > 3.0f) {

                    title.setText(R.string.review_thanks);
                    message.setText(getString(R.string.rating_message));
                    buttons.setVisibility(View.VISIBLE);
                    btnPositive.setText(getString(R.string.rating_positive));
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_rating_category), getString(
                                    R.string.analytics_review_action),
                                    getString(R.string.analytics_review_label_negative), null)
                                    .build());
                        }
                    });
                    btnPositive.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the dismiss listener first keeps the dismiss from also
                            // logging a negative event.
                            dialog.setOnDismissListener(null);
                            dialog.dismiss();
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_rating_category), getString(
                                    R.string.analytics_review_action),
                                    getString(R.string.analytics_review_label_positive), null)
                                    .build());
                            openMarketPage();
                            // review_counter becomes 2000 after going to the store; the low-rating
                            // path writes 3000 instead.
                            pref.edit().putInt("review_counter", 2000).commit();
                        }
                    });
                    btnNotNow.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_rating_category), getString(
                                    R.string.analytics_review_action),
                                    getString(R.string.analytics_review_label_negative), null)
                                    .build());
                            // Not now turns the dialog into a thank-you screen: the stars and this
                            // button go, and the positive button becomes a plain close, with no
                            // dismiss event since one was just sent.
                            dialog.setOnDismissListener(null);
                            rb.setVisibility(View.GONE);
                            btnNotNow.setVisibility(View.GONE);
                            title.setVisibility(View.VISIBLE);
                            title.setText(getString(R.string.not_now_thanks));
                            message.setText(getString(R.string.not_now_message));
                            btnPositive.setText(getString(R.string.not_now_ok));
                            btnPositive.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                } else {
                    // Written as soon as a low rating is chosen, before the user picks any button.
                    pref.edit().putInt("review_counter", 3000).commit();
                    title.setVisibility(View.GONE);
                    message.setText(getString(R.string.feedback_message));
                    buttons.setVisibility(View.VISIBLE);
                    btnPositive.setText(getString(R.string.feedback_positive));
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_rating_category), getString(
                                    R.string.analytics_feedback_action),
                                    getString(R.string.analytics_review_label_negative), null)
                                    .build());
                        }
                    });
                    btnPositive.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.setOnDismissListener(null);
                            dialog.dismiss();
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_rating_category), getString(
                                    R.string.analytics_feedback_action),
                                    getString(R.string.analytics_feedback_label_positive), null)
                                    .build());
                            sendFeedbackEmail();
                        }
                    });
                    btnNotNow.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            easyTracker.send(MapBuilder.createEvent(getString(
                                    R.string.analytics_rating_category), getString(
                                    R.string.analytics_feedback_action),
                                    getString(R.string.analytics_review_label_negative), null)
                                    .build());
                            dialog.setOnDismissListener(null);
                            rb.setVisibility(View.GONE);
                            btnNotNow.setVisibility(View.GONE);
                            title.setVisibility(View.VISIBLE);
                            title.setText(getString(R.string.not_now_thanks));
                            message.setText(getString(R.string.not_now_message));
                            btnPositive.setText(getString(R.string.not_now_ok));
                            btnPositive.setOnClickListener(new OnClickListener() {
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

    @Override
    public void onBackPressed() {

        SharedPreferences pref = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);

        // The backstack preference holds a serialized list of page indices; the default is a
        // serialized empty list, so a missing key yields nothing to pop.
        ArrayList<Integer> backstack = null;
        try {
            backstack = (ArrayList<Integer>) BackstackSerializer.deserialize(
                    pref.getString("backstack", BackstackSerializer.serialize(
                            new ArrayList<Integer>())));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Pops the last index, saves the shorter list and sets notreload, then moves the pager
        // there; for example [0, 2] sends the pager to 2 and stores [0]. An empty list or a failed
        // read falls back to the default back handling.
        if (backstack != null && backstack.size() > 0) {
            SharedPreferences.Editor editor = pref.edit();

            int target = backstack.get(backstack.size() - 1);

            editor.putBoolean("notreload", true);

            backstack.remove(backstack.size() - 1);

            try {
                editor.putString("backstack", BackstackSerializer.serialize(
                        backstack));
            } catch (IOException e) {
                e.printStackTrace();
            }
            editor.commit();

            pager.setCurrentItem(target, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both remove-ad images open the dialog without the never-ask option.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.removeAdTopImageView:
                showRemoveAdsDialog(false);
                break;

            case R.id.removeAdBottomImageView:
                showRemoveAdsDialog(false);
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayOptions(
                android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        // setStatusBarColor exists only from API 21, which is why the call is guarded and NewApi
        // is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.blue_statusbar));
        }

        SharedPreferences pref = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);
        View actionBarView = getSupportActionBar().getCustomView();
        // language_users 0 picks the Portuguese logo; any other value, or none, picks the English
        // one.
        if (pref.getInt("language_users", 1) == 0) {
            ((ImageView) actionBarView.findViewById(R.id.actionbarLogo)).setImageResource(R.drawable.cid10);
        } else {
            ((ImageView) actionBarView.findViewById(R.id.actionbarLogo))
                    .setImageResource(R.drawable.cid10_en);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        topAdView = (AdView) findViewById(R.id.adViewTop);
        bottomAdView = (AdView) findViewById(R.id.adViewBottom);
        removeAdBottomView = (ImageView) findViewById(R.id.removeAdBottomImageView);
        removeAdTopView = (ImageView) findViewById(R.id.removeAdTopImageView);

        // Launches are counted only in the free build, so the pro build never sees the upsell
        // dialogs.
        if (!CommonUtils.isProVersion(this)) {
            countLaunches(pref);
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // Resolved before the adapter is built because resolveIntent may already have created one
        // with an initial code; a language mismatch there also restarts the activity.
        int startingPage = resolveIntent(action, data);

        if (adapter == null) {
            adapter = new TabsPagerAdapter(getSupportFragmentManager(), this, tabStrip, pager, -1, null);
        }
        pager.setAdapter(adapter);
        tabStrip.setViewPager(pager);
        tabStrip.setShouldExpand(true);
        // Keeps four pages on each side of the current one alive, so switching tabs does not
        // recreate their fragments.
        pager.setOffscreenPageLimit(4);

        if (startingPage != -1) {
            pager.setCurrentItem(startingPage, true);
        }

        // Reflection forces ViewConfiguration's cached permanent-menu-key flag to false so the
        // overflow menu appears in the action bar even on devices with a menu key; any failure,
        // such as the field not existing, is ignored.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField(
                    "sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }

        // Free build only: the bottom banner loads and the top one stays hidden, while the
        // remove-ad image acts as a placeholder until an ad arrives and comes back whenever
        // loading fails.
        if (!CommonUtils.isProVersion(this)) {
            removeAdBottomView.setVisibility(View.VISIBLE);
            removeAdBottomView.setOnClickListener(this);

            bottomAdView.setVisibility(View.VISIBLE);
            topAdView.setVisibility(View.GONE);

            AdRequest adRequest = new AdRequest.Builder().build();
            bottomAdView.loadAd(adRequest);
            bottomAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int error) {
                    removeAdBottomView.setVisibility(View.VISIBLE);
                    removeAdBottomView.setOnClickListener(MainActivity.this);
                }

                @Override
                public void onAdLoaded() {
                    removeAdBottomView.setOnClickListener(null);
                    removeAdBottomView.setVisibility(View.GONE);
                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        SharedPreferences pref = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);
        // The item is titled with the mode it switches to, so it reads basic search while advanced
        // search is on.
        if (pref.getBoolean("advanced_search", false)) {
            menu.findItem(R.id.action_advanced_search).setTitle(getString(R.string.basic_search));
        } else {
            menu.findItem(R.id.action_advanced_search).setTitle(getString(
                    R.string.advanced_search));
        }

        // The remove-ads item is hidden in the pro build.
        if (CommonUtils.isProVersion(this)) {
            menu.findItem(R.id.action_remove_ads).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Releases the banner before the activity is destroyed; only the bottom view is loaded.
        bottomAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remove_ads:
                showRemoveAdsDialog(false);
                break;
            case R.id.action_idioma:
                showLanguageDialog();
                break;
            case R.id.action_advanced_search:
                SharedPreferences pref = getSharedPreferences(getPackageName(),
                        MODE_PRIVATE);
                // Flips advanced_search and restarts the activity so the tabs are rebuilt under
                // the new mode; commit makes the flag readable by the new instance.
                if (pref.getBoolean("advanced_search", false)) {
                    pref.edit().putBoolean("advanced_search", false).commit();
                } else {
                    pref.edit().putBoolean("advanced_search", true).commit();
                }
                startActivity(new Intent(MainActivity.this, MainActivity.class));
                finish();
                break;
            case R.id.action_review_app:
                showRatingDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Each pause that is not part of finishing subtracts one from launches_counter, offsetting
        // the add in countLaunches, so sessions left in the background do not move toward the
        // prompts.
        bottomAdView.pause();
        AppEventsLogger.deactivateApp(this);
        if (!isFinishing()) {
            SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            int launchesCounter = pref.getInt("launches_counter", 0) - 1;
            pref.edit().putInt("launches_counter", launchesCounter).commit();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Repeats the title and visibility logic of onCreateOptionsMenu each time the menu is
        // shown, so the title tracks the stored mode.
        super.onPrepareOptionsMenu(menu);
        SharedPreferences pref = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);
        if (pref.getBoolean("advanced_search", false)) {
            menu.findItem(R.id.action_advanced_search).setTitle(getString(R.string.basic_search));
        } else {
            menu.findItem(R.id.action_advanced_search).setTitle(getString(
                    R.string.advanced_search));
        }

        if (CommonUtils.isProVersion(this)) {
            menu.findItem(R.id.action_remove_ads).setVisible(false);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counterpart of onPause: resumes the banner and reactivates app event logging.
        bottomAdView.resume();
        AppEventsLogger.activateApp(this);
    }
}
