/*
 * Acts as the home screen for every app widget the manifest declares, run as a test. It reads the
 * package's receivers with their meta-data and keeps only those that carry app widget provider
 * info. For each one it places the widget, opens the configure activity that the provider info
 * names and configures it, then prints the widget's label, initial layout, result and returned id,
 * and what the widget shows. The Bluetooth adapter is set to off before the loop because the
 * widgets are drawn from that state while they are placed.
 */
package com.solvotec.cleanwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is Android here and this run is the home screen. It places every widget
 * that the manifest declares, configures it with OK and prints what it shows. Kept out of the
 * default test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  @SuppressWarnings("unchecked")
  public void placeEveryWidget() throws Exception {
    Home home = new Home();
    // Robolectric's Bluetooth adapter starts in no state at all (0); a device's is off or on.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
    PackageManager pm = home.app.getPackageManager();
    // GET_META_DATA is needed as well: without it metaData stays null, so every receiver would be
    // skipped below.
    ActivityInfo[] receivers = pm.getPackageInfo(home.app.getPackageName(),
        PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers;
    for (ActivityInfo receiver : receivers) {
      // Receivers that are not widget providers, such as plain broadcast listeners, have no
      // provider meta-data and are passed over.
      if (receiver.metaData == null
          || !receiver.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
        continue;
      }
      Class<? extends AppWidgetProvider> provider =
          (Class<? extends AppWidgetProvider>) Class.forName(receiver.name);
      Home.Info info = home.info(provider);
      int id = home.place(provider);
      // The configure class name comes from the provider info, so a widget whose info names no
      // configure activity fails here in Class.forName.
      Activity screen = home.configured(
          (Class<? extends Activity>) Class.forName(info.configure), id);
      int result = shadowOf(screen).getResultCode();
      System.out.println(receiver.loadLabel(pm) + " ("
          + home.app.getResources().getResourceEntryName(info.initialLayout) + "): "
          + (result == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED") + " for id "
          + shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
          + ", shows " + home.shows(home.widget(id)));
      // The receiver name is the failure message, so a failing run names the widget; the loop
      // stops at the first widget whose result is not RESULT_OK.
      assertEquals(receiver.name, Activity.RESULT_OK, result);
    }
  }
}
