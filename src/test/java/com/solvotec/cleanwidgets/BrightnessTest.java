/*
 * Tests for the brightness toggle widget, its three-level configure screen, and the move of old
 * per-screen preference files into the shared settings that ConfigHelper reads. brightness()
 * writes the system SCREEN_BRIGHTNESS setting that the widget compares against. A tap is expected
 * to start BrightnessActivity with the next level of a low, medium and high cycle, and that
 * activity writes the level back to the setting and to its window. Levels and colours are stored
 * per widget id through BrightConfigure and ConfigHelper, and one test clears BrightWidget's
 * static level fields to show that a tap still gets the saved levels.
 */
package com.solvotec.cleanwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The brightness toggle, its configure screen, and settings migration. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessTest {
  private final Home home = new Home();
  /**
   * The application's resolver, so the values written here are the same Settings.System values
   * that code running against app reads.
   */
  private final ContentResolver resolver = home.app.getContentResolver();

  private void brightness(int level) {
    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, level);
  }

  /** Taps the widget and returns the intent that it starts BrightnessActivity with. */
  private Intent tap(int id) {
    // Each tap takes the next started activity off the shadow's queue, so taps in a row each see
    // their own intent.
    home.tap(id, R.id.brightToggleLayout);
    Intent started = shadowOf(home.app).getNextStartedActivity();
    assertEquals(BrightnessActivity.class.getName(), started.getComponent().getClassName());
    return started;
  }

  /** The level that a tap starts BrightnessActivity with. */
  private int tapLevel(int id) {
    // -1 stands for a missing "brightness" extra, a value that no step expects.
    return tap(id).getIntExtra("brightness", -1);
  }

  private String dots(int id) {
    View widget = home.widget(id);
    return home.image(widget, R.id.brightDot1) + " " + home.image(widget, R.id.brightDot2) + " "
        + home.image(widget, R.id.brightDot3);
  }

  @Test
  public void brightnessToggle() throws Exception {
    brightness(65);
    int id = home.place(BrightWidget.class);
    home.configured(BrightConfigure.class, id,
        R.id.colorSpin, Home.RED, R.id.color2Spin, Home.BLACK);
    int other = home.place(BrightWidget.class);
    assertEquals("brightness_black", home.image(home.widget(id), R.id.brightToggleButton));
    // With the default levels 65, 140 and 255 and a brightness of 65, only the first dot is lit in
    // the picked colour (red), and the others use the off colour (black).
    assertEquals("brightness_dot_red brightness_dot_black brightness_dot_black", dots(id));

    Intent started = tap(id);
    // From 65, which is the low level, the next level is medium, 140.
    assertEquals(140, started.getIntExtra("brightness", -1));
    Activity activity = Robolectric.buildActivity(BrightnessActivity.class, started).setup().get();
    assertEquals(140, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    // The window brightness is the level over 255: 140 / 255 is about 0.549.
    assertEquals(140 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);

    // Waits, then drains the main looper so that work the activity posted has run before the
    // checks.
    Thread.sleep(700);
    home.idle();
    assertTrue(activity.isFinishing());
    // At 140 two dots are lit; the other widget, never configured, uses the default green for lit
    // dots and white for the rest.
    assertEquals("brightness_dot_red brightness_dot_red brightness_dot_black", dots(id));
    assertEquals("brightness_dot_green brightness_dot_green brightness_dot_white", dots(other));
  }

  @Test
  public void brightnessConfigure() {
    int id = home.place(BrightWidget.class);
    BrightConfigure screen = home.configure(BrightConfigure.class, id).get();
    SeekBar low = screen.findViewById(R.id.lowBright);
    SeekBar medium = screen.findViewById(R.id.medBright);
    SeekBar high = screen.findViewById(R.id.highBright);
    // The defaults 65, 140 and 255 appear as the level over 255 rounded to a whole percent: 65
    // gives 25.5 and shows 25%, 140 gives 54.9 and shows 55%.
    assertEquals("65 140 255", low.getProgress() + " " + medium.getProgress() + " " + high.getProgress());
    View view = screen.getWindow().getDecorView();
    assertEquals("25% 55% 100%", home.text(view, R.id.lowText) + " " + home.text(view, R.id.medText)
        + " " + home.text(view, R.id.highText));

    // Lowering high to 50 must pull medium and low down to 50 too; onStopTrackingTouch is called
    // by hand as at the end of a drag, and all three saved levels then read back as 50, shown as
    // 20%.
    high.setProgress(50);
    screen.onStopTrackingTouch(high);
    assertEquals("50 50 50", low.getProgress() + " " + medium.getProgress() + " " + high.getProgress());
    assertEquals("20%", home.text(view, R.id.highText));
    assertEquals(50, BrightConfigure.loadBrightLow(home.app, id));
    assertEquals(50, BrightConfigure.loadBrightMed(home.app, id));
    assertEquals(50, BrightConfigure.loadBrightHigh(home.app, id));

    // Colour position 2, off colour position 1 and background position 4 (Classic) must give blue
    // lit dots, a black off dot and icon, and the Classic background in the preview.
    home.pick(screen, R.id.colorSpin, 2);
    home.pick(screen, R.id.color2Spin, 1);
    home.pick(screen, R.id.bgSpin, 4);
    assertEquals("brightness_dot_blue", home.image(view, R.id.widgetPreviewDot1));
    assertEquals("brightness_dot_blue", home.image(view, R.id.widgetPreviewDot2));
    assertEquals("brightness_dot_black", home.image(view, R.id.widgetPreviewDot3));
    assertEquals("brightness_black", home.image(view, R.id.widgetPreviewIcon));
    assertEquals("widgetbg_classic", home.background(view, R.id.widgetPreviewBg));
    brightness(60);
    home.endsAsTheLauncherExpects(screen, id, BrightWidget.class);
    assertEquals("widgetbg_classic", home.background(home.widget(id), R.id.brightToggleLayout));
    // 60 is above the saved 50/50/50, so all three dots light; the defaults would light one.
    assertEquals("brightness_dot_blue brightness_dot_blue brightness_dot_blue", dots(id));
  }

  @Test
  public void settingsMigration() {
    // Keys for widget 1 in the old AirConfigure file, written before placing so that the first
    // update migrates them; the id is asserted because the keys end in _1.
    oldFile("AirConfigure").putString("airprefix_1", "Blue").putString("air2prefix_1", "Black")
        .putString("airbgpref_1", "Light").commit();
    Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0);
    int id = home.place(AirWidget.class);
    assertEquals(1, id);
    // The migrated off colour, Black, selects the airplane_black image, and the "Light" background
    // selects widgetbg_new_white.
    assertEquals("airplane_black", home.image(home.widget(id), R.id.widgetPreviewWindow));
    assertEquals("widgetbg_new_white", home.background(home.widget(id), R.id.airToggleLayout));
    assertEquals("Blue", ConfigHelper.loadColorPref(home.app, id));

    // Reconfigures to red, off colour position 0 and background position 1; the SERVICE_STATE
    // broadcast then makes the air widget redraw with the new choices.
    home.configured(AirConfigure.class, id,
        R.id.colorSpin, Home.RED, R.id.color2Spin, 0, R.id.bgSpin, 1);
    home.broadcast(new Intent("android.intent.action.SERVICE_STATE"));
    assertEquals("airplane_white", home.image(home.widget(id), R.id.widgetPreviewWindow));
    assertEquals("widgetbg_dark_trans", home.background(home.widget(id), R.id.airToggleLayout));
    assertEquals("Red", ConfigHelper.loadColorPref(home.app, id));

    // A widget with no old keys gets the defaults Green and White and background position 4.
    int fresh = home.place(AirWidget.class);
    assertEquals("Green White 4", current(fresh));
    assertEquals("widgetbg_classic", home.background(home.widget(fresh), R.id.airToggleLayout));
  }

  @Test
  public void tapCyclesLowMediumHigh() {
    int id = home.place(BrightWidget.class);
    // With levels 65, 140 and 255: at or below low the next level is medium, above low up to
    // medium it is high, and above medium it wraps to low, so 66 gives 255 and 141 gives 65.
    int[][] steps = {{65, 140}, {66, 255}, {140, 255}, {141, 65}, {255, 65}};
    for (int[] step : steps) {
      brightness(step[0]);
      assertEquals("from " + step[0], step[1], tapLevel(id));
    }
  }

  @Test
  public void aTapInANewProcessUsesTheSavedLevels() {
    int id = home.place(BrightWidget.class);
    // Zeroes the static levels, as a new process would start; from 100 a tap must still give 255,
    // the high level of the saved defaults, since 100 lies between 65 and 140.
    BrightWidget.lowBright = BrightWidget.medBright = BrightWidget.highBright = 0;
    brightness(100);
    assertEquals(255, tapLevel(id));
  }

  @Test
  public void levelsBelowTenBecomeTenElevenTwelve() {
    int id = home.place(BrightWidget.class);
    // Saved levels 0, 5 and 9 are expected to act as 10, 11 and 12; the update after saving makes
    // the widget read them again.
    BrightConfigure.saveBrightLow(home.app, id, 0);
    BrightConfigure.saveBrightMed(home.app, id, 5);
    BrightConfigure.saveBrightHigh(home.app, id, 9);
    BrightWidget.updateAppWidget(home.app, home.manager, id);
    int[][] steps = {{10, 11}, {11, 12}, {12, 10}};
    for (int[] step : steps) {
      brightness(step[0]);
      assertEquals("from " + step[0], step[1], tapLevel(id));
    }
  }

  @Test
  public void slidersKeepLowUnderMediumUnderHigh() {
    BrightConfigure screen = home.configure(BrightConfigure.class, home.place(BrightWidget.class)).get();
    SeekBar low = screen.findViewById(R.id.lowBright);
    SeekBar medium = screen.findViewById(R.id.medBright);
    SeekBar high = screen.findViewById(R.id.highBright);
    // Each slider is held between its neighbours: low cannot pass medium (140), high at 200 pulls
    // medium down from 255, medium at 120 pushes low down to 120, and medium at 230 is capped at
    // 200; the low text then reads 47% (120 / 255).
    low.setProgress(200);
    assertEquals(140, low.getProgress());
    medium.setProgress(255);
    high.setProgress(200);
    assertEquals(200, medium.getProgress());
    medium.setProgress(120);
    assertEquals(120, low.getProgress());
    medium.setProgress(230);
    assertEquals(200, medium.getProgress());
    assertEquals("47%", home.text(screen.getWindow().getDecorView(), R.id.lowText));
  }

  /** The old per-type preference file that a configure screen of the given name wrote. */
  private SharedPreferences.Editor oldFile(String screen) {
    // Old files are named by the package plus the screen's class name; the editor is returned so
    // that callers chain their keys and commit.
    return home.app.getSharedPreferences("com.solvotec.cleanwidgets." + screen,
        Context.MODE_PRIVATE).edit();
  }

  /** A widget's current colour, off colour and background position. */
  private String current(int id) {
    // Space-joined colour, off colour and background position, as in "Green White 4" for a fresh
    // widget.
    return ConfigHelper.loadColorPref(home.app, id) + " " + ConfigHelper.loadColor2Pref(home.app, id)
        + " " + ConfigHelper.loadBackgroundPref(home.app, id);
  }

  @Test
  public void eachTypeMigratesItsOwnOldKeys() {
    // Each type reads its own keys from its own old file; for the small battery, battprefix2 is
    // the colour, battprefix4 the off colour and battprefix3 the background, with "Transparent"
    // becoming position 5.
    oldFile("BattConfigureSmall").putString("battprefix2_7", "Pink")
        .putString("battprefix4_7", "Black").putString("battprefix3_7", "Transparent").commit();
    ConfigHelper.updatePrefs(home.app, 7, ConfigHelper.WidgetType.BATT_S);
    assertEquals("Pink Black 5", current(7));

    // For the small clock, prefix6 is the off colour and prefix5 the background, where "Light"
    // becomes position 2; the colour saved beforehand stays Purple because the old file holds no
    // colour key.
    oldFile("ClockConfigure").putString("prefix6_8", "Black").putString("prefix5_8", "Light")
        .commit();
    ConfigHelper.saveColorPref(home.app, 8, "Purple");
    ConfigHelper.updatePrefs(home.app, 8, ConfigHelper.WidgetType.CLOCK_S);
    assertEquals("Purple Black 2", current(8));

    // For WIFI_L the wifiLprefix key wins over wifiprefix, so the colour becomes Yellow.
    oldFile("WifiConfigure").putString("wifiprefix_9", "Red").putString("wifiLprefix_9", "Yellow")
        .commit();
    ConfigHelper.updatePrefs(home.app, 9, ConfigHelper.WidgetType.WIFI_L);
    assertEquals("Yellow", ConfigHelper.loadColorPref(home.app, 9));

    // A "Default" background becomes position 0.
    oldFile("BtConfigure").putString("bgprefix2_10", "Default").commit();
    ConfigHelper.updatePrefs(home.app, 10, ConfigHelper.WidgetType.BLUETOOTH);
    assertEquals(0, ConfigHelper.loadBackgroundPref(home.app, 10));
  }
}
