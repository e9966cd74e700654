/*
 * Robolectric tests for the two battery gauge widgets and their configure screens, driven through
 * Home, which places widgets, delivers broadcasts, fires alarms and reads back the drawn views.
 * battery() posts a sticky ACTION_BATTERY_CHANGED, so a provider that reads the battery state
 * during an update sees the chosen level and plug state. segments() then lists which numbered
 * segment views are visible. checkGauge and checkConfigureScreen hold the checks that the large
 * and small gauge share, and each takes that gauge's provider, screen, update action and view ids.
 * The other tests cover the segment thresholds and the small gauge's extra choice.
 */
package com.solvotec.cleanwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The battery gauges and their configure screens. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
  /**
   * JUnit builds a new test instance per test method, so each test gets a fresh Home and its
   * placed widget ids start again at 1.
   */
  private final Home home = new Home();

  /** The system's sticky battery state. */
  private void battery(int level, int plugged) {
    // Sent sticky so the last state stays held for later readers; each call replaces the previous
    // one, so the next update sees the level and plug state set last. A plugged value of 0 means
    // on battery.
    home.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
  }

  /** The view id of segment k (prefix "batt_" or "batt_s_"). */
  private int segment(String prefix, int k) {
    // Looks the view id up by name, so a prefix and number that name no view give 0.
    return home.app.getResources().getIdentifier(prefix + k, "id", home.app.getPackageName());
  }

  /** Segments 1 to 19 that the widget shows. */
  private String segments(int id, String prefix) {
    View widget = home.widget(id);
    StringBuilder shown = new StringBuilder();
    // Segment 0 is left out because segmentsGoOutAtEachFifthPercent expects it shown at every
    // level, so only 1 to 19 tell levels apart; eight lit segments give "12 13 14 15 16 17 18 19".
    for (int k = 1; k < 20; k++) {
      if (home.shown(widget, segment(prefix, k))) {
        shown.append(k).append(' ');
      }
    }
    // trim drops the space after the last number, so a widget with no visible segment gives "".
    return shown.toString().trim();
  }

  /** The gauge: alarm on enable, tick redraws every widget, tap, alarm off on disable. */
  private void checkGauge(Class<? extends AppWidgetProvider> provider,
      Class<? extends Activity> screen, String action, String prefix, int root, int charge,
      int text) throws Exception {
    // Level 42, unplugged, is set before placing, so the first update already has a battery state
    // to read.
    battery(42, 0);
    int id = home.place(provider);
    // Placing the first widget delivers ENABLED, which is expected to schedule a repeating RTC
    // alarm every 30000 ms whose PendingIntent carries the gauge's update action.
    ScheduledAlarm alarm = home.nextAlarm();
    assertEquals(AlarmManager.RTC, alarm.type);
    assertEquals(30000, alarm.interval);
    assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
    // Only the first widget is configured (red, black, Classic); the second one keeps the defaults
    // yet is redrawn by the same alarm.
    home.press(home.redBlackClassic(screen, id), R.id.okBtn);
    int second = home.place(provider);

    // One alarm fire must redraw both widgets: at 42%, the eight segments 12 to 19 are lit, the
    // text reads 42% and the bolt stays hidden while unplugged.
    home.fire(alarm);
    for (int widget : new int[] {id, second}) {
      assertEquals("12 13 14 15 16 17 18 19", segments(widget, prefix));
      assertEquals("42%", home.text(home.widget(widget), text));
      assertFalse(home.shown(home.widget(widget), charge));
    }
    // Segment 7 is hidden at 42%, yet its image must already follow the picked red.
    assertEquals("battery_red", home.image(home.widget(id), segment(prefix, 7)));
    assertEquals(home.app.getColor(R.color.black), home.colour(home.widget(id), text));
    assertEquals("widgetbg_classic", home.background(home.widget(id), root));

    if (provider == BattWidgetSmall.class) {
      // The small gauge shows the bolt only for its "Charging Icon" choice.
      BattConfigureSmall.saveExtraPref(home.app, id, "Charging Icon");
    }
    // Plugging in on AC and firing again must show the bolt in the picked colour.
    battery(42, BatteryManager.BATTERY_PLUGGED_AC);
    home.fire(alarm);
    assertTrue(home.shown(home.widget(id), charge));
    assertEquals("battery_lightning_red", home.image(home.widget(id), charge));

    // No tap handler is set while nothing handles ACTION_POWER_USAGE_SUMMARY; once the package
    // manager knows an activity for it, the next tick attaches a tap that starts it.
    assertFalse(home.widget(id).hasOnClickListeners());
    ComponentName usage = new ComponentName("com.android.settings", "PowerUsage");
    shadowOf(home.app.getPackageManager()).addActivityIfNotPresent(usage);
    shadowOf(home.app.getPackageManager()).addIntentFilterForActivity(usage,
        new IntentFilter(Intent.ACTION_POWER_USAGE_SUMMARY));
    home.fire(alarm);
    home.tap(id, root);
    assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY,
        shadowOf(home.app).getNextStartedActivity().getAction());

    // DISABLED, as sent when the provider's last widget goes, must cancel the repeating alarm, so
    // nextAlarm() finds none.
    home.deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertNull(home.nextAlarm());
  }

  /** The configure screen: preview of full battery, bolt, text colour, background; OK; Cancel. */
  private void checkConfigureScreen(Class<? extends AppWidgetProvider> provider,
      Class<? extends Activity> screen, int root) {
    int id = home.place(provider);
    Activity activity = home.redBlackClassic(screen, id);
    View preview = activity.getWindow().getDecorView();
    assertEquals("battery_red_full", home.image(preview, R.id.widgetPreviewIcon));
    assertEquals("battery_lightning_red", home.image(preview, R.id.widgetPreviewCharge));
    assertEquals(home.app.getColor(R.color.black), home.colour(preview, R.id.widgetPreviewText));
    assertEquals("widgetbg_classic", home.background(preview, R.id.widgetPreviewBg));
    // Besides OK, this checks Cancel and an opening without an id, and places one more widget of
    // the provider along the way.
    home.endsAsTheLauncherExpects(activity, id, provider);
    // After OK, the picked colour is stored under this widget id and the widget is redrawn with
    // the Classic background.
    assertEquals("Red", ConfigHelper.loadColorPref(home.app, id));
    assertEquals("widgetbg_classic", home.background(home.widget(id), root));
  }

  @Test
  public void batteryGauge() throws Exception {
    checkGauge(BattWidget.class, BattConfigure.class, BattWidget.BATT_WIDGET_UPDATE, "batt_",
        R.id.battLayout, R.id.batt_charge, R.id.batt_percentage);
  }

  @Test
  public void batteryConfigure() {
    checkConfigureScreen(BattWidget.class, BattConfigure.class, R.id.battLayout);
  }

  @Test
  public void smallBatteryGauge() throws Exception {
    // Same checks with the small gauge's ids; checkGauge also sets the small gauge's extra choice
    // to "Charging Icon" so that its bolt can appear.
    checkGauge(BattWidgetSmall.class, BattConfigureSmall.class, BattWidgetSmall.BATT_WIDGET_UPDATE,
        "batt_s_", R.id.battsLayout, R.id.batt_s_charge, R.id.batt_s_percentage);
  }

  @Test
  public void smallBatteryConfigure() {
    int id = home.place(BattWidgetSmall.class);
    // Position 1 of the extra spinner must show the bolt in the preview and hide the preview text;
    // after OK it is stored as "Charging Icon".
    Activity activity = home.configure(BattConfigureSmall.class, id).get();
    home.pick(activity, R.id.extraSpin, 1);
    assertTrue(home.shown(activity.getWindow().getDecorView(), R.id.widgetPreviewCharge));
    assertEquals(View.GONE, activity.findViewById(R.id.widgetPreviewText).getVisibility());
    home.press(activity, R.id.okBtn);
    assertEquals("Charging Icon", BattConfigureSmall.loadExtraPref(home.app, id));
    // A newly placed small gauge that was never configured must read back "Battery Percentage" as
    // its extra choice.
    assertEquals("Battery Percentage",
        BattConfigureSmall.loadExtraPref(home.app, home.place(BattWidgetSmall.class)));

    checkConfigureScreen(BattWidgetSmall.class, BattConfigureSmall.class, R.id.battsLayout);
  }

  @Test
  public void segmentsGoOutAtEachFifthPercent() {
    int id = home.place(BattWidget.class);
    // Pairs of level and lit segment count. A segment lights for each multiple of five that the
    // level is strictly above: 43 is above 5, 10 and so on up to 40, giving 8; 95 gives 18; 96 and
    // 100 give 19; 5 or less gives none.
    int[][] edges = {{100, 19}, {96, 19}, {95, 18}, {43, 8}, {6, 1}, {5, 0}, {-1, 0}};
    for (int[] edge : edges) {
      battery(edge[0], 0);
      home.broadcast(new Intent(BattWidget.BATT_WIDGET_UPDATE));
      String shown = segments(id, "batt_");
      // Splitting "" would give one element, so the empty result is counted as 0 separately.
      assertEquals("level " + edge[0], edge[1], shown.isEmpty() ? 0 : shown.split(" ").length);
      assertTrue(home.shown(home.widget(id), R.id.batt_0));
    }
    // One more update at the last level, -1, must show the percentage unclamped as "-1%".
    home.broadcast(new Intent(BattWidget.BATT_WIDGET_UPDATE));
    assertEquals("-1%", home.text(home.widget(id), R.id.batt_percentage));
  }

  @Test
  public void smallGaugeExtraChoices() {
    int id = home.place(BattWidgetSmall.class);
    // The bolt must show only for "Charging Icon" with a non-zero plug value, and the text only
    // for "Battery Percentage"; "Nothing" hides both even when plugged.
    String[][] choices = {
        // choice, plugged, bolt shown, text shown
        {"Battery Percentage", "1", "false", "true"},
        {"Charging Icon", "0", "false", "false"},
        {"Charging Icon", "2", "true", "false"},
        {"Nothing", "1", "false", "false"}};
    for (String[] choice : choices) {
      BattConfigureSmall.saveExtraPref(home.app, id, choice[0]);
      // The level stays at 60 throughout; only the plug value from the row changes.
      battery(60, Integer.parseInt(choice[1]));
      home.broadcast(new Intent(BattWidgetSmall.BATT_WIDGET_UPDATE));
      String what = choice[0] + " plugged " + choice[1];
      assertEquals(what, Boolean.parseBoolean(choice[2]),
          home.shown(home.widget(id), R.id.batt_s_charge));
      assertEquals(what, Boolean.parseBoolean(choice[3]),
          home.shown(home.widget(id), R.id.batt_s_percentage));
    }
  }
}
