/*
 * Stands in for the launcher and the system around the app's widgets, built on Robolectric
 * shadows. place() allocates and binds a widget id through an AppWidgetHost and the
 * AppWidgetManager, then calls the provider's onReceive with ENABLED for its first widget and
 * UPDATE for the new id, as the framework would; widget() then returns the views the provider last
 * pushed for that id. configure(), pick() and press() drive configure screens, while broadcast(),
 * fire() and tap() deliver system events. Each of these ends by draining the main looper so that
 * posted work has run before a test reads views, and the readers turn images and backgrounds into
 * resource names that tests compare as strings.
 */
package com.solvotec.cleanwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Plays the home screen and the system around the widgets, as Android does. */
final class Home {
  /**
   * Namespace for the android: attributes that info() reads from the provider XML.
   */
  static final String ANDROID = "http://schemas.android.com/apk/res/android";

  final Application app = RuntimeEnvironment.getApplication();
  final AppWidgetManager manager = AppWidgetManager.getInstance(app);
  private final AppWidgetHost host = new AppWidgetHost(app, 1024);
  /**
   * Ids run 1, 2, 3 and so on per Home, so a test can predict them, as settingsMigration does with
   * id 1.
   */
  private int nextId = 1;

  /** What the provider's appwidget-provider meta-data names. */
  static final class Info {
    int initialLayout;
    String configure;
  }

  /**
   * Finds the provider's receiver meta-data, opens the XML resource it names and reads two
   * attributes of the root element; a missing layout gives 0 and a missing configure gives null.
   */
  Info info(Class<?> provider) throws Exception {
    ActivityInfo receiver = app.getPackageManager()
        .getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA);
    XmlResourceParser xml = app.getResources()
        .getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
    // Advances to the first start tag, the root element whose attributes are read next.
    while (xml.next() != XmlResourceParser.START_TAG) {}
    Info info = new Info();
    info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
    info.configure = xml.getAttributeValue(ANDROID, "configure");
    return info;
  }

  /** Allocates and binds a widget id, then delivers ENABLED (first of its provider) and UPDATE. */
  int place(Class<? extends AppWidgetProvider> provider, int category) {
    ComponentName component = new ComponentName(app, provider);
    // Decided before binding, since the new id would count afterwards.
    boolean first = manager.getAppWidgetIds(component).length == 0;
    // Makes the shadow hand out nextId, so ids do not depend on the shadow's own counter.
    shadowOf(host).setAppWidgetIdToAllocate(nextId++);
    int id = host.allocateAppWidgetId();
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, category);
    // Lets the bind below succeed without a permission prompt.
    shadowOf(manager).setAllowedToBindAppWidgets(true);
    manager.bindAppWidgetIdIfAllowed(id, component, options);
    if (first) {
      deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    }
    // UPDATE carries only the new id, so other widgets of the provider are not redrawn here.
    deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    return id;
  }

  int place(Class<? extends AppWidgetProvider> provider) {
    return place(provider, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
  }

  /** The system's explicit broadcast to one provider. */
  void deliver(Class<? extends AppWidgetProvider> provider, Intent intent) {
    intent.setComponent(new ComponentName(app, provider));
    try {
      // A new provider instance for each broadcast; a reflective failure becomes an AssertionError
      // so that the test fails.
      provider.getDeclaredConstructor().newInstance().onReceive(app, intent);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    idle();
  }

  /** A broadcast as the system sends it to every receiver that listens for its action. */
  void broadcast(Intent intent) {
    // Goes through the application, so any receiver Robolectric knows for the action gets it; the
    // drain after it lets them run.
    app.sendBroadcast(intent);
    idle();
  }

  void idle() {
    ShadowLooper.idleMainLooper();
  }

  /** The configure screen as the launcher opens it, with the widget id. */
  <T extends Activity> ActivityController<T> configure(Class<T> screen, int id) {
    // The same action, component and id extra that a launcher sends; setup() takes the screen
    // through create, start and resume.
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setComponent(new ComponentName(app, screen))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    return Robolectric.buildActivity(screen, intent).setup();
  }

  /** Spinner positions: red in array_widgetcolors, black in ..colors2, Classic in ..bgs. */
  static final int RED = 5;
  static final int BLACK = 1;
  static final int CLASSIC = 4;

  /** Opens the configure screen and picks red, black and the Classic background. */
  <T extends Activity> T redBlackClassic(Class<T> screen, int id) {
    // Picks run in order colour, off colour, background, and each waits for the screen's listener
    // before the next.
    T activity = configure(screen, id).get();
    pick(activity, R.id.colorSpin, RED);
    pick(activity, R.id.color2Spin, BLACK);
    pick(activity, R.id.bgSpin, CLASSIC);
    return activity;
  }

  /**
   * How a configure screen ends: OK returns RESULT_OK with the widget id and closes; Cancel, on a
   * screen for another new widget, returns RESULT_CANCELED; opened without an id, it closes.
   */
  void endsAsTheLauncherExpects(Activity screen, int id,
      Class<? extends AppWidgetProvider> provider) {
    press(screen, R.id.okBtn);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals(id, shadowOf(screen).getResultIntent()
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    assertTrue(screen.isFinishing());

    // Cancel is checked on a screen for a newly placed widget, so the configured one stays as it
    // is; this adds a widget to the provider.
    Activity cancelled = configure(screen.getClass(), place(provider)).get();
    press(cancelled, R.id.cancelBtn);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    assertTrue(cancelled.isFinishing());

    // Without EXTRA_APPWIDGET_ID the screen must finish at once with RESULT_CANCELED.
    Activity noId = Robolectric.buildActivity(screen.getClass(),
        new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
    assertTrue(noId.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
  }

  /** Opens the configure screen, picks the given spinner positions (id, position, ...), presses OK. */
  <T extends Activity> T configured(Class<T> screen, int id, int... picks) {
    T activity = configure(screen, id).get();
    // picks[i] is a spinner id and picks[i + 1] its position; an odd count would index past the
    // end.
    for (int i = 0; i < picks.length; i += 2) {
      pick(activity, picks[i], picks[i + 1]);
    }
    press(activity, R.id.okBtn);
    return activity;
  }

  /** Chooses a spinner entry as a person would; the screen hears of it through onItemSelected. */
  void pick(Activity screen, int spinnerId, int position) {
    ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
    // Drains the looper so the selection callback has run before the caller checks the screen.
    idle();
  }

  void press(Activity screen, int viewId) {
    screen.findViewById(viewId).performClick();
    idle();
  }

  View widget(int id) {
    // The views the shadow built from what the provider last pushed for this id.
    return shadowOf(manager).getViewFor(id);
  }

  /** Taps a view of the widget, which fires its click PendingIntent. */
  void tap(int id, int viewId) {
    // performClick runs the click handler set from the widget's RemoteViews.
    widget(id).findViewById(viewId).performClick();
    idle();
  }

  /** The resource name of a drawable, "" for none. */
  String name(Drawable drawable) {
    // The name comes from the resource the drawable was created from; a null drawable or one not
    // made from a resource gives "".
    int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    return res == 0 ? "" : app.getResources().getResourceEntryName(res);
  }

  String image(View root, int viewId) {
    return name(((ImageView) root.findViewById(viewId)).getDrawable());
  }

  String background(View root, int viewId) {
    return name(root.findViewById(viewId).getBackground());
  }

  String text(View root, int viewId) {
    return ((TextView) root.findViewById(viewId)).getText().toString();
  }

  int colour(View root, int viewId) {
    return ((TextView) root.findViewById(viewId)).getCurrentTextColor();
  }

  boolean shown(View root, int viewId) {
    return root.findViewById(viewId).getVisibility() == View.VISIBLE;
  }

  /** The background and the visible images and texts of a view tree, in layout order. */
  String shows(View root) {
    // The root's background comes first in brackets, then visible images and quoted texts, as in
    // [widgetbg_classic] battery_red "42%".
    List<String> parts = new ArrayList<>();
    parts.add("[" + name(root.getBackground()) + "]");
    collect(root, parts);
    return String.join(" ", parts);
  }

  private void collect(View view, List<String> parts) {
    // A hidden view is skipped with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Only images, texts and groups add anything; any other view is passed over.
    if (view instanceof ImageView) {
      parts.add(name(((ImageView) view).getDrawable()));
    } else if (view instanceof TextView) {
      parts.add("\"" + ((TextView) view).getText() + "\"");
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), parts);
      }
    }
  }

  /** The next alarm that the app scheduled; sending its PendingIntent fires it as the system would. */
  ScheduledAlarm nextAlarm() {
    // peek leaves the alarm scheduled and returns null when none is left, which tests check after
    // DISABLED.
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
  }

  void fire(ScheduledAlarm alarm) throws Exception {
    // Sends the alarm's PendingIntent as the system would; the drain then lets its receiver run.
    alarm.operation.send();
    idle();
  }
}
