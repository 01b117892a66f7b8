/*
 * Application subclass whose onCreate initialises an SDK, empties the stored backstack and applies
 * the saved language to the app's locale, choosing that language from the device language on first
 * run. It also resets the review counter when the installed version differs from the stored one at
 * counter 3000. The instance is kept in a static field so that other classes can reach the shared
 * preferences through getAppContext.
 */
package org.dortetor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.facebook.FacebookSdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.dortetor.commons.BackstackSerializer;

public class MyApplication extends Application
{
  /**
   * This field is set only at the end of onCreate, so getAppContext and getUserLanguage need
   * onCreate to have run.
   */
  private static MyApplication instance;
  
  /**
   * Language 0 is Portuguese and 1 is English, as onCreate stores them. 1 is returned when nothing
   * is saved yet.
   */
  public static int getUserLanguage(){
    SharedPreferences prefs = getAppContext().getSharedPreferences(getAppContext().getPackageName(), Context.MODE_PRIVATE);
    return prefs.getInt("language_users", 1);
  }
  
  /**
   * Overwrites the saved backstack with the serialized form of an empty list. If serialization
   * throws, the old value stays and commit writes no change.
   */
  private void clearBackstack(SharedPreferences prefs){
    SharedPreferences.Editor editor = prefs.edit();
    ArrayList<Integer> backstack = new ArrayList<Integer>();
    try {
      editor.putString("backstack", BackstackSerializer.serialize(backstack));
    } catch (IOException e) {
      e.printStackTrace();
    }
    editor.commit();
  }
  
  public static Context getAppContext(){
    return instance;
  }
  
  public void onCreate(){
    SharedPreferences prefs;
    int counter;
    String versionName;
    
    FacebookSdk.sdkInitialize(getApplicationContext());
    
    prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    
    clearBackstack(prefs);
    
    //Configurando Locale
    if (!(prefs.contains("language_users"))){
      // On the first run the language follows the device, with "pt" giving 0 and anything else 1.
      // The locale itself is not changed on this run.
      if ((Locale.getDefault().getLanguage().equals("pt"))){
        prefs.edit().putInt("language", 0).commit();
        prefs.edit().putInt("language_users", 0).commit();
      } else {
        prefs.edit().putInt("language", 1).commit();
        prefs.edit().putInt("language_users", 1).commit();
      }
    } else {
      // On later runs the saved language is forced onto the default locale and the base resources,
      // so strings load in it whatever the device language.
      if (prefs.getInt("language_users", 1) == 0){
        Locale locale = new Locale("pt");
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.locale = locale;
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
      } else {
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.locale = locale;
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
      }
    }
    
    //Alert review
    counter = prefs.getInt("review_counter", -1);
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "";
      e.printStackTrace();
    }
    // A missing counter, read as -1, is left alone. At 3000, a changed version resets the counter
    // to 0 and stores the new version.
    if (counter != -1){
      if (counter == 3000){
        if (!versionName.equals(prefs.getString("app_version", ""))){
          prefs.edit().putInt("review_counter", 0).apply();
          prefs.edit().putString("app_version", versionName).apply();
          
        } else{
          prefs.edit().putString("app_version", versionName).apply();
        }
      }
    }
    
    // Assigned after the preference work above, which uses this instance directly instead of
    // through getAppContext.
    instance = this;
    super.onCreate();
  }

}
