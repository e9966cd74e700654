/*
 * Tests each toggle widget against Robolectric's system services. A test sets the device state
 * first (Bluetooth, Wi-Fi, ringer, sync, rotation or airplane mode), places the widget, then taps
 * it or sends the broadcast Android would send, and checks the icon, text or background by
 * resource entry name. A widget is drawn from that state when it is placed, so the order set,
 * place, assert matters: "kind_black" means off and "kind_red" means on in the red and black
 * colours that place configures. Several states are static, such as master sync,
 * FlashlightWidget.camera and the FailingCamera flags, so each test sets them itself and does not
 * rely on defaults.
 */
package com.solvotec.cleanwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The toggles and their configure screens. */
@RunWith(RobolectricTestRunner.class)
public class ToggleTest {
  /**
   * Field initialisers run in order, so home must come first: the resolver and the services below
   * are taken from its app. JUnit builds a new instance for each test, so each test has its own
   * Home.
   */
  private final Home home = new Home();
  private final ContentResolver resolver = home.app.getContentResolver();
  private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
  private final WifiManager wifi = (WifiManager) home.app.getSystemService(Context.WIFI_SERVICE);
  private final AudioManager audio = (AudioManager) home.app.getSystemService(Context.AUDIO_SERVICE);

  /** Places the widget and configures it red on, black off, on the Classic background. */
  private int place(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> screen) {
    int id = home.place(provider);
    // OK is pressed so the red and black choices are saved before the widget is redrawn; a widget
    // placed with home.place alone keeps its unconfigured colours, which several tests below rely
    // on.
    home.press(home.redBlackClassic(screen, id), R.id.okBtn);
    return id;
  }

  private String icon(int id, int viewId) {
    // The widget is looked up again on every call rather than kept, so a check made after a tap or
    // broadcast reads the latest drawing.
    return home.image(home.widget(id), viewId);
  }

  private void wifiState(int state) {
    // The tests below check the icon only after sending this themselves, e.g. WIFI_STATE_DISABLING
    // draws "hourglass_black" and WIFI_STATE_DISABLED draws "wifi_black".
    home.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
  }

  /**
   * What a configure screen does: the preview follows each spinner, OK saves the choices for the
   * id, draws the widget (here in its off state) and returns RESULT_OK with the id; Cancel returns
   * RESULT_CANCELED; without a widget id the screen closes.
   */
  private Activity checkConfigureScreen(Class<? extends AppWidgetProvider> provider,
      Class<? extends Activity> screen, String kind, int root, int iconId) {
    int id = home.place(provider);
    Activity activity = home.redBlackClassic(screen, id);
    View preview = activity.getWindow().getDecorView();
    // The preview shows both states side by side: "on" uses the red icon and "off" the black one,
    // e.g. "sync_red" and "sync_black".
    assertEquals(kind + "_red", home.image(preview, R.id.widgetPreviewIcon));
    assertEquals(kind + "_black", home.image(preview, R.id.widgetPreviewIconOff));
    assertEquals("widgetbg_classic", home.background(preview, R.id.widgetPreviewBg));
    assertEquals("widgetbg_classic", home.background(preview, R.id.widgetPreviewBgOff));
    // This call takes the screen through OK, Cancel and a missing id as the javadoc describes; the
    // checks below then read what OK saved and drew.
    home.endsAsTheLauncherExpects(activity, id, provider);
    assertEquals("Red", ConfigHelper.loadColorPref(home.app, id));
    // Callers switch their feature off beforehand, which is why the drawn widget must show the
    // black, off icon.
    assertEquals(kind + "_black", icon(id, iconId));
    assertEquals("widgetbg_classic", home.background(home.widget(id), root));
    // The screen is returned so largeWifiConfigure can check the preview's text colours too.
    return activity;
  }

  /**
   * Android keeps airplane mode in Settings.Global and serves Settings.System reads of it from
   * there; Robolectric's Settings keeps the two apart, so the mode is written to both.
   */
  private void airplaneMode(int on) {
    Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, on);
    Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, on);
  }

  @Test
  public void airplaneToggle() {
    // The mode is off before placing so that the first drawing is the black icon.
    airplaneMode(0);
    int id = place(AirWidget.class, AirConfigure.class);
    assertEquals("airplane_black", icon(id, R.id.widgetPreviewWindow));

    airplaneMode(1);
    // The SERVICE_STATE broadcast is what makes the widget read the mode again; the icon turns red
    // only after it.
    home.broadcast(new Intent("android.intent.action.SERVICE_STATE"));
    assertEquals("airplane_red", icon(id, R.id.widgetPreviewWindow));

    home.tap(id, R.id.airToggleLayout);
    assertEquals("Airplane Mode toggle is unavailable in Android 4.2 and higher, sorry!",
        ShadowToast.getTextOfLatestToast());
    // The tap only shows the toast; the mode stays 1.
    assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0));
  }

  @Test
  public void airplaneConfigure() {
    airplaneMode(0);
    checkConfigureScreen(AirWidget.class, AirConfigure.class, "airplane", R.id.airToggleLayout,
        R.id.widgetPreviewWindow);
  }

  @Test
  public void bluetoothToggle() {
    shadowOf(bluetooth).setState(BluetoothAdapter.STATE_OFF);
    int id = place(BtWidget.class, BtConfigure.class);
    assertEquals("bluetooth_black", icon(id, R.id.btToggleButton));

    home.tap(id, R.id.btToggleLayout);
    // The adapter changes at once; the icon is checked only after the test sends the matching
    // state broadcast itself.
    assertTrue(bluetooth.isEnabled());
    home.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    assertEquals("bluetooth_red", icon(id, R.id.btToggleButton));

    home.tap(id, R.id.btToggleLayout);
    assertFalse(bluetooth.isEnabled());
    home.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    assertEquals("bluetooth_black", icon(id, R.id.btToggleButton));
  }

  @Test
  public void bluetoothConfigure() {
    shadowOf(bluetooth).setState(BluetoothAdapter.STATE_OFF);
    checkConfigureScreen(BtWidget.class, BtConfigure.class, "bluetooth", R.id.btToggleLayout,
        R.id.btToggleButton);
  }

  @Test
  public void flashlightToggle() {
    int id = place(FlashlightWidget.class, FlashlightConfigure.class);
    assertEquals("flashlight_black", icon(id, R.id.flashToggleButton));

    home.tap(id, R.id.flashToggleLayout);
    // The widget keeps the open camera in a static field so that the second tap can turn the torch
    // off and release it.
    Camera camera = FlashlightWidget.camera;
    assertEquals("torch", camera.getParameters().getFlashMode());
    assertTrue(shadowOf(camera).isPreviewing());
    assertEquals("flashlight_red", icon(id, R.id.flashToggleButton));

    home.tap(id, R.id.flashToggleLayout);
    assertTrue(shadowOf(camera).isReleased());
    // The field is cleared on release, so a later tap opens the camera again instead of reusing a
    // released one.
    assertNull(FlashlightWidget.camera);
    assertEquals("flashlight_black", icon(id, R.id.flashToggleButton));
  }

  /** Android's camera when another app holds it (open fails) or it has no flash (no torch). */
  @Implements(Camera.class)
  public static class FailingCamera extends ShadowCamera {
    /**
     * Static, so it outlives a test; the test below sets it before each tap.
     */
    static boolean busy;
    static Camera opened;

    @Implementation
    protected static Camera open() {
      if (busy) {
        throw new RuntimeException("Fail to connect to camera service");
      }
      // The opened camera is recorded so the test can check that the widget released it after a
      // failure.
      return opened = ShadowCamera.open();
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
      // Always throws, so turning the torch on fails as on a camera without flash.
      throw new RuntimeException("setParameters failed");
    }
  }

  /**
   * The shadow applies only to this test; the others use the plain ShadowCamera.
   */
  @Test
  @Config(shadows = FailingCamera.class)
  public void flashlightFailuresShowTheirMessageAndFreeTheCamera() {
    FailingCamera.busy = false;
    int id = home.place(FlashlightWidget.class);
    home.tap(id, R.id.flashToggleLayout);
    assertEquals(home.app.getString(R.string.no_flash), ShadowToast.getTextOfLatestToast());
    // Even when the parameters cannot be set, the camera that was opened is released and the
    // static field is cleared.
    assertTrue(shadowOf(FailingCamera.opened).isReleased());
    assertNull(FlashlightWidget.camera);

    FailingCamera.busy = true;
    home.tap(id, R.id.flashToggleLayout);
    assertEquals(home.app.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
    // When the camera cannot be opened at all, the icon is the white one instead of red or black.
    assertEquals("flashlight_white", icon(id, R.id.flashToggleButton));
  }

  @Test
  public void flashlightConfigure() {
    checkConfigureScreen(FlashlightWidget.class, FlashlightConfigure.class, "flashlight",
        R.id.flashToggleLayout, R.id.flashToggleButton);
  }

  @Test
  public void rotateToggle() {
    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
    int id = place(RotateWidget.class, RotateConfigure.class);
    assertEquals("rotate_black", icon(id, R.id.rotateToggleButton));

    home.tap(id, R.id.rotateToggleLayout);
    // One tap turns auto-rotation on, writing 1.
    assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0));
    assertEquals("rotate_red", icon(id, R.id.rotateToggleButton));

    home.tap(id, R.id.rotateToggleLayout);
    // The default is 1 here, so a missing value fails the check instead of reading as 0.
    assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1));
    assertEquals("rotate_black", icon(id, R.id.rotateToggleButton));
  }

  @Test
  public void rotateConfigure() {
    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
    checkConfigureScreen(RotateWidget.class, RotateConfigure.class, "rotate",
        R.id.rotateToggleLayout, R.id.rotateToggleButton);
  }

  @Test
  public void syncToggle() {
    // Master sync is static in ContentResolver and outlives a test, so it is set before placing.
    ContentResolver.setMasterSyncAutomatically(false);
    int id = place(SyncWidget.class, SyncConfigure.class);
    assertEquals("sync_black", icon(id, R.id.syncToggleButton));

    home.tap(id, R.id.syncToggleLayout);
    assertTrue(ContentResolver.getMasterSyncAutomatically());
    assertEquals("sync_red", icon(id, R.id.syncToggleButton));

    home.tap(id, R.id.syncToggleLayout);
    assertFalse(ContentResolver.getMasterSyncAutomatically());
    assertEquals("sync_black", icon(id, R.id.syncToggleButton));
  }

  @Test
  public void syncConfigure() {
    ContentResolver.setMasterSyncAutomatically(false);
    checkConfigureScreen(SyncWidget.class, SyncConfigure.class, "sync", R.id.syncToggleLayout,
        R.id.syncToggleButton);
  }

  @Test
  public void vibrateToggle() {
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    int id = place(VibWidget.class, VibConfigure.class);
    assertEquals("vibrate_black", icon(id, R.id.vibToggleButton));

    home.tap(id, R.id.vibToggleLayout);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    // Switching into vibrate mode also vibrates for 300 ms as feedback.
    assertEquals(300, shadowOf((Vibrator) home.app.getSystemService(Context.VIBRATOR_SERVICE))
        .getMilliseconds());
    // The ringer-change broadcast is sent by the test itself before the icon is checked.
    home.broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
    assertEquals("vibrate_red", icon(id, R.id.vibToggleButton));

    home.tap(id, R.id.vibToggleLayout);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    home.broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
    assertEquals("vibrate_black", icon(id, R.id.vibToggleButton));
  }

  @Test
  public void vibrateConfigure() {
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    checkConfigureScreen(VibWidget.class, VibConfigure.class, "vibrate", R.id.vibToggleLayout,
        R.id.vibToggleButton);
  }

  @Test
  public void wifiToggle() {
    wifi.setWifiEnabled(true);
    // Enabling Wi-Fi does not redraw the widget by itself; the broadcast gives the state it is
    // drawn from.
    wifiState(WifiManager.WIFI_STATE_ENABLED);
    int id = place(WifiWidget.class, WifiConfigure.class);
    assertEquals("wifi_red", icon(id, R.id.wifiToggleButton));

    home.tap(id, R.id.wifiToggleLayout);
    assertFalse(wifi.isWifiEnabled());
    wifiState(WifiManager.WIFI_STATE_DISABLING);
    assertEquals("hourglass_black", icon(id, R.id.wifiToggleButton));
    wifiState(WifiManager.WIFI_STATE_DISABLED);
    assertEquals("wifi_black", icon(id, R.id.wifiToggleButton));

    home.tap(id, R.id.wifiToggleLayout);
    assertTrue(wifi.isWifiEnabled());
    wifiState(WifiManager.WIFI_STATE_ENABLED);
    assertEquals("wifi_red", icon(id, R.id.wifiToggleButton));
  }

  @Test
  public void wifiConfigure() {
    wifi.setWifiEnabled(false);
    wifiState(WifiManager.WIFI_STATE_DISABLED);
    checkConfigureScreen(WifiWidget.class, WifiConfigure.class, "wifi", R.id.wifiToggleLayout,
        R.id.wifiToggleButton);
  }

  /** The connection as WifiManager reports it; the shadow quotes the name as Android does. */
  private void connection(String ssid, SupplicantState state) {
    // A fresh WifiInfo is built each time, so an earlier connection does not carry over.
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(ssid);
    shadowOf(info).setSupplicantState(state);
    shadowOf(wifi).setConnectionInfo(info);
  }

  @Test
  public void largeWifi() {
    wifi.setWifiEnabled(true);
    connection("Home", SupplicantState.COMPLETED);
    wifiState(WifiManager.WIFI_STATE_ENABLED);
    int id = place(WifiWidgetLarge.class, WifiConfigureLarge.class);
    assertEquals("wifi_red", icon(id, R.id.wifiToggleBtnL));
    // The label is the network name without the quotes that the shadow adds.
    assertEquals("Home", home.text(home.widget(id), R.id.wifiShortcutBtnL));

    home.tap(id, R.id.wifiShortcutBtnL);
    // The text button opens Wi-Fi settings rather than toggling.
    assertEquals(Settings.ACTION_WIFI_SETTINGS,
        shadowOf(home.app).getNextStartedActivity().getAction());

    home.tap(id, R.id.wifiToggleBtnL);
    assertFalse(wifi.isWifiEnabled());
    // No broadcast is sent before this check: the widget draws the turning-off state itself at the
    // moment of the tap.
    assertEquals("hourglass_black", icon(id, R.id.wifiToggleBtnL));
    assertEquals("Turning Off…", home.text(home.widget(id), R.id.wifiShortcutBtnL));
    wifiState(WifiManager.WIFI_STATE_DISABLED);
    assertEquals("wifi_black", icon(id, R.id.wifiToggleBtnL));
    assertEquals("WiFi Off", home.text(home.widget(id), R.id.wifiShortcutBtnL));
  }

  @Test
  public void largeWifiShowsOffWhenEnablingIsRefused() {
    wifi.setWifiEnabled(false);
    wifiState(WifiManager.WIFI_STATE_DISABLED);
    int id = home.place(WifiWidgetLarge.class);
    // Set after placing, so that only the tap's enable request is refused.
    shadowOf(wifi).setWifiModifiable(false);
    home.tap(id, R.id.wifiToggleBtnL);
    assertEquals("Failed to enable WiFi", ShadowToast.getTextOfLatestToast());
    // After a refused request the icon is the white one and the text still reads off.
    assertEquals("wifi_white", icon(id, R.id.wifiToggleBtnL));
    assertEquals("WiFi Off", home.text(home.widget(id), R.id.wifiShortcutBtnL));
  }

  @Test
  public void largeWifiConfigure() {
    wifi.setWifiEnabled(false);
    wifiState(WifiManager.WIFI_STATE_DISABLED);
    Activity screen = checkConfigureScreen(WifiWidgetLarge.class, WifiConfigureLarge.class, "wifi",
        R.id.wifiToggleLayoutLarge, R.id.wifiToggleBtnL);
    View preview = screen.getWindow().getDecorView();
    // The preview text is expected in the black that place chose for the off state, for both
    // previews.
    int black = home.app.getColor(R.color.black);
    assertEquals(black, home.colour(preview, R.id.widgetPreviewText));
    assertEquals(black, home.colour(preview, R.id.widgetPreviewTextOff));
  }

  @Test
  public void offColourIsWhiteOnlyForWhite() {
    // Placed without configuring, so only the off colour saved in the loop differs between rounds.
    int id = home.place(SyncWidget.class);
    ContentResolver.setMasterSyncAutomatically(false);
    for (String[] rule : new String[][] {{"White", "sync_white"}, {"Black", "sync_black"},
        {"Yellow", "sync_black"}}) {
      ConfigHelper.saveColor2Pref(home.app, id, rule[0]);
      // updateAppWidget is called directly to redraw with the new preference, with no broadcast.
      SyncWidget.updateAppWidget(home.app, home.manager, id);
      // The colour name is the failure message, so a failing round names its choice.
      assertEquals(rule[0], rule[1], icon(id, R.id.syncToggleButton));
    }
  }

  @Test
  public void everyBackgroundChoiceDrawsItsPanel() {
    int id = home.place(VibWidget.class);
    // The index is the stored background position: e.g. position 4 draws "widgetbg_classic", the
    // Classic choice that place uses.
    String[] panels = {"widgetbg_new", "widgetbg_dark_trans", "widgetbg_new_white",
        "widgetbg_white_trans", "widgetbg_classic", "widgetbg_null"};
    for (int position = 0; position < panels.length; position++) {
      ConfigHelper.saveBackgroundPref(home.app, id, position);
      VibWidget.updateAppWidget(home.app, home.manager, id);
      assertEquals(panels[position], home.background(home.widget(id), R.id.vibToggleLayout));
    }
  }

  @Test
  public void turningStatesShowTheHourglass() {
    int bt = home.place(BtWidget.class);
    shadowOf(bluetooth).setState(BluetoothAdapter.STATE_TURNING_ON);
    BtWidget.updateAppWidget(home.app, home.manager, bt);
    // With no off colour saved the hourglass has no colour suffix; once "Black" is saved it
    // becomes "hourglass_black".
    assertEquals("hourglass", icon(bt, R.id.btToggleButton));
    ConfigHelper.saveColor2Pref(home.app, bt, "Black");
    shadowOf(bluetooth).setState(BluetoothAdapter.STATE_TURNING_OFF);
    BtWidget.updateAppWidget(home.app, home.manager, bt);
    assertEquals("hourglass_black", icon(bt, R.id.btToggleButton));

    wifi.setWifiEnabled(false);
    int small = home.place(WifiWidget.class);
    int large = home.place(WifiWidgetLarge.class);
    // One broadcast redraws both the small and the large Wi-Fi widget.
    wifiState(WifiManager.WIFI_STATE_ENABLING);
    assertEquals("hourglass", icon(small, R.id.wifiToggleButton));
    assertEquals("hourglass", icon(large, R.id.wifiToggleBtnL));
    assertEquals("Turning On…", home.text(home.widget(large), R.id.wifiShortcutBtnL));
  }

  @Test
  public void largeWifiTextFollowsTheConnection() {
    wifi.setWifiEnabled(true);
    int id = home.place(WifiWidgetLarge.class);
    // Wi-Fi is on but no connection has been set, so the text is "No Network".
    assertEquals("No Network", home.text(home.widget(id), R.id.wifiShortcutBtnL));
    supplicant("Cafe", SupplicantState.ASSOCIATING);
    assertEquals("Connecting…", home.text(home.widget(id), R.id.wifiShortcutBtnL));
    supplicant("Cafe", SupplicantState.COMPLETED);
    assertEquals("Cafe", home.text(home.widget(id), R.id.wifiShortcutBtnL));
    supplicant("Cafe", SupplicantState.DISCONNECTED);
    assertEquals("No Network", home.text(home.widget(id), R.id.wifiShortcutBtnL));
  }

  /** The phone's connection moves on: Android sends the supplicant state to every listener. */
  private void supplicant(String ssid, SupplicantState state) {
    connection(ssid, state);
    // The cast selects the putExtra overload that takes a Parcelable, which SupplicantState is.
    home.broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
  }

  @Test
  public void noBluetoothAdapterSaysSo() {
    // This is static: getDefaultAdapter then gives no adapter, and the tap shows the toast instead
    // of failing.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    int id = home.place(BtWidget.class);
    home.tap(id, R.id.btToggleLayout);
    assertEquals("Your device doesn't appear to support Bluetooth, sorry!",
        ShadowToast.getTextOfLatestToast());
  }
}
