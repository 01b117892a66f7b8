/*
 * Activity shown as a sized window that displays one subcategory code with its chapter, block and
 * category, lists the other subcategories of the same category and lets the user toggle it as a
 * favourite. onCreate reads the ids from the intent, binds the views and calls loadSubcategory,
 * which queries IcdDatabase and fills the views. Tapping a list row reloads the same screen for
 * that subcategory. Tapping the chapter, block or category, or toggling the favourite, reports
 * back to the caller through setResult. The activity also sends a screen view per code, registers
 * an app-indexing action between onStart and onStop and advances a review counter in preferences
 * on back or close.
 */
package org.dortetor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import org.dortetor.adapter.SubcategoryAdapter;
import org.dortetor.data.IcdDatabase;
import org.dortetor.commons.CommonUtils;
import org.dortetor.model.Chapter;
import org.dortetor.model.CategoryItem;
import org.dortetor.model.ChapterSummary;
import org.dortetor.model.StandardItem;
import org.dortetor.model.SubcategoryItem;

public class SubcategoryActivity extends Activity implements View.OnClickListener
{
  private CategoryItem block;
  private Chapter chapter;
  private StandardItem category;
  private IcdDatabase database;
  private ChapterSummary grouping;
  private TextView chapterView;
  private TextView blockView;
  private TextView categoryView;
  private TextView titleView;
  private TextView subtitleView;
  private ListView listView;
  private ImageView closeButton;
  private SubcategoryItem subcategory;
  private LinearLayout favoriteLayout;
  private ImageView starImage;
  private TextView favoriteText;
  private GoogleApiClient apiClient;
  /**
   * Prefix for the index URLs built in buildIndexAction.
   */
  private String urlScheme = "http://";
  /**
   * These are copied from the intent extras in onCreate. position is the caller's row and becomes
   * -1 once a sibling is opened from the list.
   */
  int categoryId;
  int subcategoryId;
  int position;
  
  /**
   * The lookups are chained. The category id gives the grouping, the grouping's group id gives
   * the block, and the block's chapter id gives the chapter. Each lookup needs the previous
   * result to be non-null.
   */
  private void loadSubcategory(int categoryId, int subcategoryId){
    String code;
    
    // The database is opened on first use and kept in the field, where buildIndexAction and the
    // favourite toggle reuse it.
    if (database == null) database = new IcdDatabase(this);
    
    subcategory = database.getSubcategory(subcategoryId);
    category = database.getCategory(categoryId);
    grouping = database.getGrouping(category.getItemId());
    block = database.getGroup(grouping.getGroupId());
    chapter = database.getChapter(block.getChapterId());
    // The siblings are listed by the category's item id, so the list also contains the shown
    // subcategory, which is taken out below.
    ArrayList<SubcategoryItem> subcategoryList = database.listSubcategoriesByCategory(category.getItemId());
    
    // The stored code gets a dot after its third character, so a code A001 becomes A00.1. The code
    // needs at least three characters.
    code = subcategory.getCode().substring(0, 3) + "." + subcategory.getCode().substring(3, subcategory.getCode().length());
    trackScreen(code);
    
    // The localised chapter word is cut out of the description because the bold label below adds
    // it again.
    String chapterDesc = chapter.getDescription().replace(getString(R.string.chapter), " ");
    
    // Copia o texto para os TextView.
    titleView.setText(subcategory.getTitle());
    subtitleView.setText(getString(R.string.subcategory) + " " + code);
    chapterView.setText(Html.fromHtml("<b>" + getString(R.string.chapter) +":</b> " + chapterDesc));
    blockView.setText(Html.fromHtml("<b>" + getString(R.string.block) + ":</b> " + block.getDescription()));
    categoryView.setText(Html.fromHtml("<b>" + getString(R.string.category) + ":</b> " + category.getDescription()));
    
    //Remove a subcategoria atual da lista
    for (int i = 0; i < subcategoryList.size(); i++){
      if (subcategoryList.get(i).getItemId() == subcategoryId)
        subcategoryList.remove(i);
    }
    //Atualiza a listview
    listView.setAdapter(new SubcategoryAdapter(subcategoryList, this));
    // The list sits inside a ScrollView three parents up, so its height is set to fit every row
    // and the page is then scrolled back to the top.
    setListViewHeight(listView);
    ((ScrollView) listView.getParent().getParent().getParent()).pageScroll(View.FOCUS_UP);
    
    updateFavoriteIcon(subcategory.isFavorite());
  }
  
 /**
  * Ajusta o tamanho da Listview para aparecer completamente
  */
  public static void setListViewHeight(ListView listView) {
    // Without an adapter there is nothing to measure, so the height is left as it is.
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter == null)
      return;
    int totalHeight = 0;
    // Rows are measured at most as wide as the list, so long titles wrap as they do on screen.
    // Before the list's first layout its width is 0, and rows are measured without a width limit.
    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
        listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
    View listItem = null;
    
    for (int i = 0; i < listAdapter.getCount(); i++) {
      listItem = listAdapter.getView(i, listItem, listView);
      // The row view is passed back as the convert view, so the layout parameters set on the first
      // row may carry over to the rows after it.
      if (i == 0)
        listItem.setLayoutParams(new ViewGroup.LayoutParams(listView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

      listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
      totalHeight += listItem.getMeasuredHeight();
    }
    
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    // One divider is added between each pair of rows, so 4 rows of 50 px with 2 px dividers give
    // 200 + 3 * 2 = 206.
    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
    listView.setLayoutParams(params);
    listView.requestLayout();
  }
  
  /**
   * The screen name is the localised label followed by the dotted code, and a screen-view hit is
   * sent with it.
   */
  private void trackScreen(String code){
    Tracker tracker = EasyTracker.getInstance(SubcategoryActivity.this);
    tracker.set("&cd", getString(R.string.subcategoryActivity) + " " + code);
    tracker.send(MapBuilder.createAppView().build());
  }
  
  private void updateFavoriteIcon(boolean isFavorite){
    if (isFavorite){
      starImage.setImageResource(R.drawable.ic_star_selected);
      favoriteText.setText(getString(R.string.remove_favorites));
    } else {
      starImage.setImageResource(R.drawable.ic_star);
      favoriteText.setText(getString(R.string.add_favorites));
    }
  }
  
  /**
   * Reloads the subcategory by id only when none is held. The URL host follows the saved language,
   * and 0 selects the Portuguese path.
   */
  public Action buildIndexAction(){
    String code;
    String link;
    String baseUrl;
    String title;
    Thing object;
    
    if (database == null) database = new IcdDatabase(this);
    
    if (subcategory == null) subcategory = database.getSubcategory(subcategoryId);
    
    if (MyApplication.getUserLanguage() == 0)
      baseUrl = this.urlScheme.concat("www.portuguese-site.example/codigos/");
    else
      baseUrl = this.urlScheme.concat("www.english-site.example/codes/");
    
    code = subcategory.getCode();
    // Here the code takes a hyphen after its third character, so A001 gives A00-1, and the slug
    // passed to CommonUtils.encodeForUrl is that code, a hyphen and the title.
    code = code.substring(0, 3) + '-' + code.substring(3, code.length());
    
    link = baseUrl.concat(CommonUtils.encodeForUrl(code + "-" + subcategory.getTitle()));
    // Hyphens turn back into dots for the display title, giving for example A00.1 followed by the
    // title.
    title = code.replace('-', '.') + ' ' + subcategory.getTitle();
    object = new Thing.Builder()
    .setName(title)
    .setUrl(Uri.parse(link))
    .build();
    
    // onStart and onStop each build this completed view action on the named URL.
    return new Action.Builder("http://schema.org/ViewAction")
    .setObject(object)
    .setActionStatus("http://schema.org/CompletedActionStatus")
    .build();
  }
  
  public void onBackPressed() {
    SharedPreferences prefs;
    int counter;
    
    prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    // A back press adds one to the counter, so 5 becomes 6. The values 2000 and 3000 are left
    // unchanged.
    counter = prefs.getInt("review_counter", 0);
    
    if ((counter != 2000) && (counter != 3000)){
      counter++;
      prefs.edit().putInt("review_counter", counter).commit();
    }
   
    super.onBackPressed();
  }
  
  public void onClick(View v) {
    Intent returnIntent;
    SharedPreferences prefs;
    int counter;
    
    returnIntent = new Intent();
    
    switch (v.getId()){
      
      case R.id.block:
        // "selected" tells the caller which level was tapped: 1000 for chapter, 2000 for block,
        // 3000 for category.
        returnIntent.putExtra("selected", 2000);
        // The block is sent by its start and end codes, while the category and chapter are sent by
        // their item ids.
        returnIntent.putExtra("grupoCatinic", block.getStartCode());
        returnIntent.putExtra("grupoCatfim", block.getEndCode());
        setResult(RESULT_OK, returnIntent);
        finish();
        break;
      case R.id.category:
        returnIntent.putExtra("selected", 3000);
        returnIntent.putExtra("categoriaId", category.getItemId());
        setResult(RESULT_OK, returnIntent);
        finish();
        break;
      case R.id.chapter:
        returnIntent.putExtra("selected", 1000);
        returnIntent.putExtra("capituloId", chapter.getItemId());
        setResult(RESULT_OK, returnIntent);
        finish();
        break;
      case R.id.closeImgView:
        // Closing counts like a back press. finish is then called without setResult, so the caller
        // gets any result set earlier by a favourite toggle.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        counter = prefs.getInt("review_counter", 0);
        
        if ((counter != 2000) && (counter != 3000)){
          counter++;
          prefs.edit().putInt("review_counter", counter).commit();
        }
        
        prefs.edit().putInt("review_counter", counter).commit();
        finish();
        break;
        
      case R.id.favoriteLayout:
        if (database == null){
          database = new IcdDatabase(this);
        }
        
        // The new state is the opposite of the held flag. The icon and flag change only when the
        // database reports more than zero changed rows. The activity stays open, so with several
        // toggles the last one sets the result.
        int result = database.setSubcategoryFavorite(subcategory.getCode(), !subcategory.isFavorite());
        if (result > 0){
          updateFavoriteIcon(!subcategory.isFavorite());
          subcategory.setFavorite(!subcategory.isFavorite());
          
          returnIntent.putExtra("position", position);
          returnIntent.putExtra("subcategoryId", subcategory.getItemId());
          returnIntent.putExtra("updateFavorites", true);
          returnIntent.putExtra("isFavorite", subcategory.isFavorite());
          
          setResult(RESULT_OK, returnIntent);
        }
        break;
    }
  }
  
  protected void onCreate(Bundle savedInstanceState) {
    Bundle extras;
    int width;
    int height;

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_subcategory);
    
    //Cria um APIClient para o App Indexing
    apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    
    //Configuracao do tamanho da tela.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    // getSize exists from this release on, and older releases use the width and height getters.
    // The window takes 95% of the width and 92% of the height, so 1080x1920 gives 1026x1766.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      display.getSize(size);
      width = (int) (size.x * 0.95);
      height = (int) (size.y * 0.92);
    } else {
      width = (int) (display.getWidth() * 0.95);
      height = (int)(display.getHeight() * 0.92);
    }
    getWindow().setLayout(width, height);
    
    //TextView
    chapterView = (TextView) findViewById(R.id.chapter);
    blockView = (TextView) findViewById(R.id.block);
    categoryView = (TextView) findViewById(R.id.category);
    titleView = (TextView) findViewById(R.id.title);
    subtitleView = (TextView) findViewById(R.id.subtitle);

    //Lista
    listView = (ListView) findViewById(android.R.id.list);
    
    // O botao fechar
    closeButton = (ImageView) findViewById(R.id.closeImgView);
    
    //Favoritos
    favoriteLayout = (LinearLayout) findViewById(R.id.favoriteLayout);
    starImage = (ImageView) findViewById(R.id.starImageView);
    favoriteText = (TextView) findViewById(R.id.favoriteTextView);
    
    // With no extras the activity finishes, but the ids keep their default of 0 and loading still
    // runs.
    extras = getIntent().getExtras();
    
    if (extras != null){
      categoryId = extras.getInt("categoryId");
      subcategoryId = extras.getInt("subcategoryId");
      position = extras.getInt("position");
    } else {
      finish();
    }
    
    loadSubcategory(categoryId, subcategoryId);
    ((ScrollView) listView.getParent().getParent().getParent()).smoothScrollTo(0, 0);
    // The list has its width only after the first layout, so it is sized again then.
    listView.post(new Runnable() {
      public void run() {
        setListViewHeight(listView);
      }
    });

    //Eventos de clique
    chapterView.setOnClickListener(this);
    blockView.setOnClickListener(this);
    categoryView.setOnClickListener(this);
    closeButton.setOnClickListener(this);
    favoriteLayout.setOnClickListener(this);
    
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      public void onItemClick(AdapterView<?> parent, View view,int itemPosition, long id) {
        SubcategoryItem sub;
        
        sub = (SubcategoryItem) listView.getItemAtPosition(itemPosition);
        // The caller's row of this code is not known, so a favourite result names it by id only.
        position = -1;
        // Opening a sibling reloads this activity instance in place rather than starting a new
        // one.
        loadSubcategory(sub.getCategoryId(), sub.getItemId());
      }
    });
    
  }
  
  public void onStart() {
    super.onStart();
    // The client is connected before the view action starts, and onStop ends the action before
    // disconnecting. Each call builds the action again from the current subcategory.
    apiClient.connect();
    AppIndex.AppIndexApi.start(apiClient, this.buildIndexAction());
  }
  
  public void onStop() {
    AppIndex.AppIndexApi.end(apiClient, this.buildIndexAction());
    apiClient.disconnect();
    super.onStop();
  }
}
