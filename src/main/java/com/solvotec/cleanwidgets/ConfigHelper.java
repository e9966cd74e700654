/*
 * Stores and reads three per-widget appearance settings (a first color, a second color and a
 * background index) in the app's default shared preferences, each under a key built from a fixed
 * prefix and the widget id. The save methods write one key and commit; the load methods return a
 * fixed default when the key is absent. updatePrefs copies a widget's older settings, kept in a
 * separate preference file per widget kind under kind-specific key names, into those same keys,
 * turning a stored background name into its list index. ClockWidgetSmall runs it once per widget,
 * guarded by a flag keyed on NEEDS_UPDATE, before it loads the background.
 */
package com.solvotec.cleanwidgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

// CLASS FOR CONFIG RELATED THINGS
public class ConfigHelper {

  /**
   * Key prefix for the per-widget migration flag. ClockWidgetSmall appends the widget id, so
   * widget 42 reads "needs_update_642", and sets that key to true after calling updatePrefs. An
   * absent key reads as false, which triggers the migration.
   */
  public static final String NEEDS_UPDATE = "needs_update_6";

  /**
   * Each setting key is this prefix plus the widget id, so widget 42's first color sits under
   * "cw_color_42" and widgets with different ids never overwrite each other's values.
   */
  private static final String PREFIX_COL = "cw_color_";
  private static final String PREFIX_COL_2 = "cw_color2_";
  private static final String PREFIX_BG = "cw_bg_";

  /**
   * Selects which old preference file and which old key names updatePrefs reads. CLOCK and CLOCK_S
   * share one branch.
   */
  public enum WidgetType {
    AIR, BATT, BATT_S, BRIGHT, BLUETOOTH, CLOCK, CLOCK_S, FLASH, ROTATE, SYNC, VIBR, WIFI, WIFI_L
  }

  /**
   * Writes synchronously with commit, so a load made right after sees the new value. The boolean
   * that commit returns is not checked.
   */
  static void saveColorPref(Context context, int appWidgetId, String prefName) {
    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context)
        .edit();
    prefs.putString(PREFIX_COL + appWidgetId, prefName);
    prefs.commit();
  }

  /**
   * Returns "Green" when nothing has been saved or migrated for this widget.
   */
  static String loadColorPref(Context context, int appWidgetId) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(PREFIX_COL + appWidgetId, "Green");
  }

  static void saveColor2Pref(Context context, int appWidgetId, String prefName) {
    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context)
        .edit();
    prefs.putString(PREFIX_COL_2 + appWidgetId, prefName);
    prefs.commit();
  }

  /**
   * Returns "White" when unset. ClockWidgetSmall treats only the exact string "White" as white and
   * draws any other value with the black text and "_black" digit images.
   */
  static String loadColor2Pref(Context context, int appWidgetId) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(PREFIX_COL_2 + appWidgetId, "White");
  }

  /**
   * Takes the same index form that updatePrefs produces and loadBackgroundPref returns, not a
   * drawable resource id.
   */
  static void saveBackgroundPref(Context context, int appWidgetId, int bgId) {
    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context)
        .edit();
    prefs.putInt(PREFIX_BG + appWidgetId, bgId);
    prefs.commit();
  }

  /**
   * The result is an index, not a resource id. ClockWidgetSmall looks it up in
   * array_widgetbg_drawables, so that array must list backgrounds in the same order as
   * array_widgetbgs, which updatePrefs uses to build the index. An unset key gives 0, the first
   * entry.
   */
  static int loadBackgroundPref(Context context, int appWidgetId) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getInt(PREFIX_BG + appWidgetId, 0);
  }

  /*
  Migrates a widget's color and background settings from the old per-widget
  preference files into the shared default preferences.
   */
  public static void updatePrefs(Context context, int appWidgetId, ConfigHelper.WidgetType widgetType) {

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    // One editor collects the writes of the chosen branch, and that branch commits them together
    // at its end.
    SharedPreferences.Editor prefsEdit = preferences.edit();

    // list of current background names; the stored pref is the index into it
    List<String> bgList = Arrays.asList(context.getResources().getStringArray(R.array.array_widgetbgs));

    // Each branch opens the old per-kind preference file in private mode (0), reads the widget's
    // old keys and commits the copies. A missing old color key falls back to "Green" or "White",
    // the same defaults the load methods use, and a missing background name falls back to
    // "Classic".
    switch (widgetType) {
      case AIR: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.AirConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("airprefix_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("air2prefix_" + appWidgetId, "White"));
        // The old file stored the background by name. indexOf turns it into a position, so
        // "Classic" becomes its index in array_widgetbgs, the same form that saveBackgroundPref
        // stores and loadBackgroundPref returns.
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("airbgpref_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      case BATT: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.BattConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("battprefix_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("battprefix3_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("battprefix2_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      case BATT_S: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.BattConfigureSmall", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("battprefix2_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("battprefix4_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("battprefix3_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      case BRIGHT: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.BrightConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("brightprefix4_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("brightprefix6_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("brightprefix5_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      case BLUETOOTH: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.BtConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("btprefix_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("btprefix3_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("bgprefix2_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      // Both clock sizes read the same old file and copy only the second color and the background.
      // The first-color key is not written here, so loadColorPref keeps returning whatever it held
      // before, or "Green".
      case CLOCK:
      case CLOCK_S: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.ClockConfigure", 0);
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("prefix6_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("prefix5_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      case FLASH: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.FlashlightConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("flashprefix_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("flashprefix3_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("flashprefix2_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      case ROTATE: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.RotateConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("rotateprefix_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("rotateprefix3_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("rotateprefix2_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      case SYNC: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.SyncConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("syncprefix_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("syncprefix3_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("syncprefix2_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      case VIBR: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.VibConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("vibprefix_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("vibprefix3_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("vibprefix2_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      case WIFI: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.WifiConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("wifiprefix_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("wifiprefix3_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("wifiprefix2_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
      // WIFI_L reads the same old file as WIFI but under keys starting with "wifiLprefix", so the
      // two kinds' old settings come from separate keys.
      case WIFI_L: {
        SharedPreferences oldPrefs = context.getSharedPreferences("com.solvotec.cleanwidgets.WifiConfigure", 0);
        prefsEdit.putString(PREFIX_COL + appWidgetId, oldPrefs.getString("wifiLprefix_" + appWidgetId, "Green"));
        prefsEdit.putString(PREFIX_COL_2 + appWidgetId, oldPrefs.getString("wifiLprefix3_" + appWidgetId, "White"));
        prefsEdit.putInt(PREFIX_BG + appWidgetId, bgList.indexOf(oldPrefs.getString("wifiLprefix2_" + appWidgetId, "Classic")));
        prefsEdit.commit();
        break;
      }
    }
  }
}
