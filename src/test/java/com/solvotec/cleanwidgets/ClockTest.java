/*
 * Tests for the large and small clock widgets: digit images, the am/pm, date and alarm lines,
 * lock-screen digits, the minute tick alarm and the configure screens. Before each test the
 * default time zone is set to UTC and a launcher activity is registered for a notes package, so
 * that a clock's tap has an app to open; at() moves Robolectric's wall clock to a given UTC time.
 * checkClock covers placing, the first tick, configuring and the tap. nextMinute fires the next
 * tick, checks the re-armed delay and disables the provider, and the clock tests run digit checks
 * between the two.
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
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The clocks and their configure screens. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
  /**
   * This package exists only as the activity that the shadow package manager is given before each
   * test.
   */
  private static final String NOTES = "com.example.notes";

  private final Home home = new Home();

  @Before
  public void utcAndALauncherApp() {
    // Set before any widget draws, so digits and dates follow the UTC times given to at(); the JVM
    // default zone stays changed after the test.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    ComponentName main = new ComponentName(NOTES, NOTES + ".Main");
    shadowOf(home.app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // MAIN with LAUNCHER makes the activity a launchable app, which the configure screen's app
    // list must offer after "None".
    shadowOf(home.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
  }

  /** Moves Robolectric's clock forward to the given UTC time, e.g. "2024-03-05T09:05:30". */
  private void at(String time) {
    SystemClock.setCurrentTimeMillis(
        LocalDateTime.parse(time).toInstant(ZoneOffset.UTC).toEpochMilli());
  }

  /**
   * Resource names of the given image views, space-joined, as in "empty num_9 num_0 num_5" for
   * 9:05 in 12-hour mode.
   */
  private String digits(int id, int... views) {
    StringBuilder shown = new StringBuilder();
    for (int view : views) {
      shown.append(home.image(home.widget(id), view)).append(' ');
    }
    return shown.toString().trim();
  }

  private String big(int id) {
    return digits(id, R.id.clock_hrs_1, R.id.clock_hrs_2, R.id.clock_mns_1, R.id.clock_mns_2);
  }

  private String small(int id) {
    return digits(id, R.id.clock_hrs_1s, R.id.clock_hrs_2s, R.id.clock_mns_1s, R.id.clock_mns_2s);
  }

  /**
   * Tick alarms use elapsed time, so the wait is the trigger time minus elapsedRealtime now, for
   * example 30000 when placed at 30 seconds past a minute.
   */
  private long delay(ScheduledAlarm alarm) {
    assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
    return alarm.triggerAtTime - SystemClock.elapsedRealtime();
  }

  /** The clock: tick on enable, each tick re-arms and redraws, tap opens the app, disable. */
  private int checkClock(Class<? extends AppWidgetProvider> provider,
      Class<? extends Activity> screen, String action, int root, int... picks) throws Exception {
    // Placed 30 seconds past a minute, so the first tick must come 30000 ms later, at the next
    // whole minute.
    at("2024-03-05T09:05:30");
    int id = home.place(provider);
    ScheduledAlarm tick = home.nextAlarm();
    assertEquals(30000, delay(tick));
    assertEquals(action, shadowOf(tick.operation).getSavedIntent().getAction());
    // Picks come as spinner id and position pairs; appSpin position 1 selects the notes app, so
    // the tap below must start it.
    home.configured(screen, id, picks);

    home.tap(id, root);
    assertEquals(NOTES, shadowOf(home.app).getNextStartedActivity().getComponent().getPackageName());
    assertEquals("widgetbg_classic", home.background(home.widget(id), root));
    return id;
  }

  private void nextMinute(Class<? extends AppWidgetProvider> provider) throws Exception {
    // At the whole minute the tick fires and must re-arm a full 60000 ms ahead; disabling must
    // then leave no alarm.
    at("2024-03-05T09:06:00");
    home.fire(home.nextAlarm());
    assertEquals(60000, delay(home.nextAlarm()));
    home.deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertNull(home.nextAlarm());
  }

  @Test
  public void clock() throws Exception {
    Settings.System.putString(home.app.getContentResolver(),
        Settings.System.NEXT_ALARM_FORMATTED, "Wed 7:00 AM");
    // milSpin position 1 gives 24-hour digits with a leading zero and no am/pm, and the black off
    // colour gives names ending in _black.
    int id = checkClock(ClockWidget.class, ClockConfigure.class, ClockWidget.CLOCK_WIDGET_UPDATE,
        R.id.clock_layout, R.id.appSpin, 1, R.id.milSpin, 1,
        R.id.color2Spin, Home.BLACK, R.id.bgSpin, Home.CLASSIC);
    assertEquals("num_0_black num_9_black num_0_black num_5_black", big(id));
    assertEquals("clock_colon_black", home.image(home.widget(id), R.id.colon));
    assertFalse(home.shown(home.widget(id), R.id.clock_ampm));
    assertEquals("Tue, March 5", home.text(home.widget(id), R.id.clock_date));
    // The alarm line stays hidden until the alarm preference is on; ALARM_BROADCAST then redraws
    // it with the system's NEXT_ALARM_FORMATTED text.
    assertFalse(home.shown(home.widget(id), R.id.clock_alarm));

    ClockConfigure.saveAlarmPref(home.app, id, true);
    home.broadcast(new Intent(ClockWidget.ALARM_BROADCAST));
    assertEquals("Wed 7:00 AM", home.text(home.widget(id), R.id.clock_alarm));
    // A second, unconfigured clock shares the tick and draws in the default 12-hour form with a
    // blank first hour digit.
    int second = home.place(ClockWidget.class);
    nextMinute(ClockWidget.class);
    assertEquals("num_0_black num_9_black num_0_black num_6_black", big(id));
    assertEquals("empty num_9 num_0 num_6", big(second));
  }

  @Test
  public void clockConfigure() {
    Activity screen = checkConfigureScreen(ClockWidget.class, ClockConfigure.class);
    View view = screen.getWindow().getDecorView();
    assertFalse(home.shown(view, R.id.widgetPreviewAlarm));
    home.press(screen, R.id.alarmBox);
    assertTrue(home.shown(view, R.id.widgetPreviewAlarm));
  }

  @Test
  public void smallClock() throws Exception {
    // The small clock is given no hour-mode pick here, so it draws 12-hour digits whose names
    // carry an "s", and its am/pm image is clock_ams.
    int id = checkClock(ClockWidgetSmall.class, ClockConfigureSmall.class,
        ClockWidgetSmall.CLOCK_WIDGET_UPDATE, R.id.clock_layout_small,
        R.id.appSpin, 1, R.id.bgSpin, Home.CLASSIC);
    assertEquals("empty num_9s num_0s num_5s", small(id));
    assertEquals("clock_ams", home.image(home.widget(id), R.id.clock_ampm_sm));
    assertEquals("clock_colons", home.image(home.widget(id), R.id.colons));
    assertEquals("Tue, March 5", home.text(home.widget(id), R.id.clock_date_small));
    nextMinute(ClockWidgetSmall.class);
    assertEquals("empty num_9s num_0s num_6s", small(id));
  }

  @Test
  public void smallClockConfigure() {
    checkConfigureScreen(ClockWidgetSmall.class, ClockConfigureSmall.class);
  }

  /**
   * A clock configure screen: the app list, the four previews, the date box, OK saves and draws,
   * Cancel.
   */
  private Activity checkConfigureScreen(Class<? extends AppWidgetProvider> provider,
      Class<? extends Activity> screenClass) {
    int id = home.place(provider);
    Activity screen = home.configure(screenClass, id).get();
    View view = screen.getWindow().getDecorView();
    Spinner apps = screen.findViewById(R.id.appSpin);
    // Two entries: "None" first, then the notes app registered before each test.
    assertEquals(2, apps.getCount());
    assertEquals("None", apps.getItemAtPosition(0));
    // The preview face follows the hour mode and the off colour: 12 or 24, with _black added when
    // off-colour position 1 is picked.
    assertEquals("clock_preview_12", home.image(view, R.id.widgetPreviewClockFace));
    home.pick(screen, R.id.milSpin, 1);
    assertEquals("clock_preview_24", home.image(view, R.id.widgetPreviewClockFace));
    home.pick(screen, R.id.color2Spin, 1);
    assertEquals("clock_preview_24_black", home.image(view, R.id.widgetPreviewClockFace));
    home.pick(screen, R.id.milSpin, 0);
    assertEquals("clock_preview_12_black", home.image(view, R.id.widgetPreviewClockFace));
    assertTrue(home.shown(view, R.id.widgetPreviewDate));
    // The date box starts checked; unchecking it hides the preview date and must be saved at once,
    // since the preference reads false before OK is pressed.
    home.press(screen, R.id.dateBox);
    assertFalse(home.shown(view, R.id.widgetPreviewDate));
    assertFalse(ClockConfigure.loadDatePref(home.app, id));

    home.endsAsTheLauncherExpects(screen, id, provider);
    View widget = home.widget(id);
    // The date view has a different id in each clock size.
    int date = provider == ClockWidget.class ? R.id.clock_date : R.id.clock_date_small;
    assertFalse(home.shown(widget, date));
    // The app spinner was left at "None", so the widget must get no tap.
    assertFalse(widget.hasOnClickListeners());
    return screen;
  }

  @Test
  public void anUninstalledTapAppLeavesTheClocksWithoutATap() {
    int big = home.place(ClockWidget.class);
    int small = home.place(ClockWidgetSmall.class);
    // A saved tap app that the package manager does not know must leave both sizes without a click
    // handler.
    ClockConfigure.saveAppPref(home.app, big, "com.example.gone");
    ClockConfigureSmall.saveAppPref(home.app, small, "com.example.gone");
    ClockWidget.updateAppWidget(home.app, home.manager, big);
    ClockWidgetSmall.updateAppWidget(home.app, home.manager, small);
    assertFalse(home.widget(big).hasOnClickListeners());
    assertFalse(home.widget(small).hasOnClickListeners());
  }

  @Test
  public void hoursFoldToTwelveWithABlankLeadingZero() {
    int id = home.place(ClockWidget.class);
    // 12-hour folding: hour 0 shows 12, 12 stays 12 and 13 becomes 1; a single-digit hour gets
    // "empty" in front; am before 12, pm from 12 on.
    String[][] times = {
        {"2024-03-05T00:30:00", "num_1 num_2 num_3 num_0", "clock_am"},
        {"2024-03-05T09:05:00", "empty num_9 num_0 num_5", "clock_am"},
        {"2024-03-05T12:00:00", "num_1 num_2 num_0 num_0", "clock_pm"},
        {"2024-03-05T13:07:00", "empty num_1 num_0 num_7", "clock_pm"},
        {"2024-03-05T21:05:00", "empty num_9 num_0 num_5", "clock_pm"}};
    for (String[] time : times) {
      at(time[0]);
      ClockWidget.updateAppWidget(home.app, home.manager, id);
      assertEquals(time[0], time[1], big(id));
      assertEquals(time[0], time[2], home.image(home.widget(id), R.id.clock_ampm));
    }
    // With the 24-hour preference on, the last time set, 21:05, must show as 2 1 0 5.
    ClockConfigure.saveTimeFormatPref(home.app, id, true);
    ClockWidget.updateAppWidget(home.app, home.manager, id);
    assertEquals("num_2 num_1 num_0 num_5", big(id));
  }

  @Test
  public void dateLineNamesDayAndMonth() {
    int id = home.place(ClockWidgetSmall.class);
    at("2024-12-29T10:00:00");
    ClockWidgetSmall.updateAppWidget(home.app, home.manager, id);
    assertEquals("Sun, December 29", home.text(home.widget(id), R.id.clock_date_small));
  }

  @Test
  public void lockScreenClockUsesTheKeyguardDigits() {
    at("2024-03-05T09:05:00");
    // Placed in the keyguard category, the digit and colon names must carry a "k"; a black off
    // colour then adds _black.
    int id = home.place(ClockWidget.class, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
    assertEquals("empty num_9k num_0k num_5k", big(id));
    assertEquals("clock_colonk", home.image(home.widget(id), R.id.colon));
    ConfigHelper.saveColor2Pref(home.app, id, "Black");
    ClockWidget.updateAppWidget(home.app, home.manager, id);
    assertEquals("empty num_9k_black num_0k_black num_5k_black", big(id));
  }

  @Test
  public void tickWaitsForTheNextWholeMinute() throws Exception {
    // At 15 seconds past a minute, the first tick must wait the 45000 ms left to the next whole
    // minute.
    at("2024-03-05T09:05:15");
    home.place(ClockWidgetSmall.class);
    assertEquals(45000, delay(home.nextAlarm()));
    at("2024-03-05T09:06:00");
    home.fire(home.nextAlarm());
    assertEquals(60000, delay(home.nextAlarm()));
  }
}
