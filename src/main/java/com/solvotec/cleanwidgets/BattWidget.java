/*
 * Draws a battery gauge widget made of twenty ring segments shown according to the charge level,
 * plus a percentage label and a charging icon. The level and plug state live in static fields.
 * onReceive refreshes them from the sticky ACTION_BATTERY_CHANGED broadcast whenever
 * BATT_WIDGET_UPDATE arrives, then redraws every instance through onUpdate and updateAppWidget.
 * onEnabled starts a repeating 30-second alarm that sends that action, and onDisabled cancels it
 * with an equal PendingIntent. Below API 11 the segments show pre-rotated PNG files that
 * generateRotatedImages writes into app storage; on newer versions each segment uses the drawable
 * for the chosen color.
 */
package com.solvotec.cleanwidgets;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BattWidget extends AppWidgetProvider {
    
	/**
	 * These values live only as long as the process; before the first tick the widget draws 100%
	 * and not charging.
	 */
	private static int plugged = 0;
	private static int level = 100;
	/**
	 * Used by the alarm, by onReceive and by generateRotatedImages to request a redraw.
	 */
	public static String BATT_WIDGET_UPDATE = "com.solvotec.cleanwidgets.CLEANBATT_UPDATE";
	
	@SuppressWarnings("deprecation")
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.battlayout);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

	@SuppressWarnings("deprecation")
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.battlayout);
		
		Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		// The click action is attached only if some activity resolves the power usage screen.
		ResolveInfo rinfo = context.getPackageManager().resolveActivity(intent, 0);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		if (rinfo!= null) {
			views.setOnClickPendingIntent(R.id.battLayout, pendingIntent);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// ConfigHelper.updatePrefs runs once per widget id; storing true under NEEDS_UPDATE plus
		// the id afterwards marks that id as done.
		if (!prefs.getBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, false)) {
			ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.BATT);
			SharedPreferences.Editor prefsEdit = prefs.edit();
	        prefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, true);
	  		prefsEdit.commit();
		}		
		
		String which = ConfigHelper.loadColorPref(context, appWidgetId);

		if (Build.VERSION.SDK_INT < 11) {// pre-honeycomb: use pre-rotated images saved as files
			// File 0 serves as the presence check for the whole set of twenty files for this
			// color.
			final File f = new File(context.getFilesDir().getPath(), "batt_s_" + 0 + "_" + which + ".png");
			if (!f.exists()) {
				generateRotatedImages(context, which);
			}
			// View ids batt_0 to batt_19 are looked up by name and paired with files such as
			// batt_s_3_Blue.png for segment 3 in Blue.
			for (int i = 0; i < 20; ++i) {
				final String imageViewName = "batt_" + i;
				final int itemId = context.getResources().getIdentifier(imageViewName, "id", context.getPackageName());
				File file = new File(context.getFilesDir().getPath(), "batt_s_" + i + "_" + which + ".png");
				Uri pictureUri = Uri.fromFile(file);
				views.setImageViewUri(itemId,  pictureUri);
			}
		}
		else {
			for (int i = 0; i < 20; ++i) {
				final String imageViewName = "batt_" + i;
				final int itemId = context.getResources().getIdentifier(imageViewName, "id", context.getPackageName());
				// A color name outside these seven leaves the segment images as the layout defines
				// them.
				if (which.equals("Green")) {
					views.setImageViewResource(itemId,  R.drawable.battery_green);
				}
				else if (which.equals("Sea Green")) {
					views.setImageViewResource(itemId,  R.drawable.battery_seagreen);
				}
				else if (which.equals("Blue")) {
					views.setImageViewResource(itemId,  R.drawable.battery_blue);
				}
				else if (which.equals("Purple")) {
					views.setImageViewResource(itemId,  R.drawable.battery_purple);
				}
				else if (which.equals("Pink")) {
					views.setImageViewResource(itemId,  R.drawable.battery_pink);
				}
				else if (which.equals("Red")) {
					views.setImageViewResource(itemId,  R.drawable.battery_red);
				}
				else if (which.equals("Yellow")) {
					views.setImageViewResource(itemId,  R.drawable.battery_yellow);
				}
			}
		}
		
		if (which.equals("Green")) {
			views.setImageViewResource(R.id.batt_charge, R.drawable.battery_lightning_green);
		}
		else if (which.equals("Sea Green")) {
			views.setImageViewResource(R.id.batt_charge, R.drawable.battery_lightning_seagreen);
		}
		else if (which.equals("Blue")) {
			views.setImageViewResource(R.id.batt_charge, R.drawable.battery_lightning_blue);
		}
		else if (which.equals("Purple")) {
			views.setImageViewResource(R.id.batt_charge, R.drawable.battery_lightning_purple);
		}
		else if (which.equals("Pink")) {
			views.setImageViewResource(R.id.batt_charge, R.drawable.battery_lightning_pink);
		}
		else if (which.equals("Red")) {
			views.setImageViewResource(R.id.batt_charge, R.drawable.battery_lightning_red);
		}
		else if (which.equals("Yellow")) {
			views.setImageViewResource(R.id.batt_charge, R.drawable.battery_lightning_yellow);
		}
		
		int bgId = ConfigHelper.loadBackgroundPref(context, appWidgetId);
		TypedArray bgDrawables = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
		// The saved background index is mapped to a resource id through the typed array; an index
		// with no resource gives 0.
		int drawableId = bgDrawables.getResourceId(bgId, 0);
		bgDrawables.recycle();
		views.setInt(R.id.battLayout, "setBackgroundResource", drawableId);
		
		String sel2 = ConfigHelper.loadColor2Pref(context, appWidgetId);
		// Any text color value other than "White" gives black text.
		if (sel2.equals("White")) {
			views.setTextColor(R.id.batt_percentage, context.getResources().getColor(R.color.white));
		}
		else {
			views.setTextColor(R.id.batt_percentage, context.getResources().getColor(R.color.black));
		}
		
		views.setTextViewText(R.id.batt_percentage, level + "%");
		
		// An EXTRA_PLUGGED value of 0 means the device is running on battery, so the charging icon
		// is hidden.
		if (plugged == 0) {
			views.setViewVisibility(R.id.batt_charge, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_charge, View.VISIBLE);
		}
		// Segment batt_k is hidden when level is at most 100 minus 5k. For example, at level 62
		// segments batt_1 to batt_7 are hidden and batt_8 to batt_19 stay visible; batt_0 is never
		// toggled here.
		if (level <= 95) {
			views.setViewVisibility(R.id.batt_1, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_1, View.VISIBLE);
		}
		if (level <= 90) {
			views.setViewVisibility(R.id.batt_2, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_2, View.VISIBLE);
		}
		if (level <= 85) {
			views.setViewVisibility(R.id.batt_3, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_3, View.VISIBLE);
		}
		if (level <= 80) {
			views.setViewVisibility(R.id.batt_4, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_4, View.VISIBLE);
		}
		if (level <= 75) {
			views.setViewVisibility(R.id.batt_5, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_5, View.VISIBLE);
		}
		if (level <= 70) {
			views.setViewVisibility(R.id.batt_6, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_6, View.VISIBLE);
		}
		if (level <= 65) {
			views.setViewVisibility(R.id.batt_7, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_7, View.VISIBLE);
		}
		if (level <= 60) {
			views.setViewVisibility(R.id.batt_8, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_8, View.VISIBLE);
		}
		if (level <= 55) {
			views.setViewVisibility(R.id.batt_9, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_9, View.VISIBLE);
		}
		if (level <= 50) {
			views.setViewVisibility(R.id.batt_10, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_10, View.VISIBLE);
		}
		if (level <= 45) {
			views.setViewVisibility(R.id.batt_11, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_11, View.VISIBLE);
		}
		if (level <= 40) {
			views.setViewVisibility(R.id.batt_12, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_12, View.VISIBLE);
		}
		if (level <= 35) {
			views.setViewVisibility(R.id.batt_13, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_13, View.VISIBLE);
		}
		if (level <= 30) {
			views.setViewVisibility(R.id.batt_14, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_14, View.VISIBLE);
		}
		if (level <= 25) {
			views.setViewVisibility(R.id.batt_15, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_15, View.VISIBLE);
		}
		if (level <= 20) {
			views.setViewVisibility(R.id.batt_16, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_16, View.VISIBLE);
		}
		if (level <= 15) {
			views.setViewVisibility(R.id.batt_17, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_17, View.VISIBLE);
		}
		if (level <= 10) {
			views.setViewVisibility(R.id.batt_18, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_18, View.VISIBLE);
		}
		if (level <= 5) {
			views.setViewVisibility(R.id.batt_19, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.batt_19, View.VISIBLE);
		}
		
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.d("onReceiveBatt", "Received intent " + intent);
        
		// Other actions, such as the standard widget update, are handled by super.onReceive above.
		if (intent.getAction().equals(BATT_WIDGET_UPDATE)) {
			
			Context appContext = context.getApplicationContext();
			
			// Registering a null receiver for this sticky action returns the latest battery intent
			// without keeping a registration.
			Intent batteryIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// The raw level extra is shown directly as a percentage and drives the segment
			// thresholds.
			level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			
			AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, BattWidget.class);
			// All instances of this provider are redrawn with the fresh values.
			onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn));
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("WorldReadableFiles")
	public static void generateRotatedImages(Context context, String which) {
		Bitmap bmp;
		if (which.equals("Green")) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_green);
		}
		else if (which.equals("Sea Green")) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_seagreen);
		}
		else if (which.equals("Blue")) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_blue);
		}
		else if (which.equals("Purple")) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_purple);
		}
		else if (which.equals("Pink")) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_pink);
		}
		else if (which.equals("Red")) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_red);
		}
		else {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_yellow);
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		Matrix m = new Matrix();
		Canvas canvas;
		Bitmap newBmp;
		
		float multiplier = 1.0f;
		
		// Copies are scaled 1.0 at the default 160 dpi density and 1.2 at any other density.
		if (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
			multiplier = 1.0f;
		}
		else {
			multiplier = 1.2f;
		}
		
		for (int i = 0; i < 20; ++i) {
			String id = "batt_s_" + i;
			// Segment i is rotated by i*18-8 degrees about the bitmap center, so i=0 gives -8, i=1
			// gives 10 and i=19 gives 334, stepping 18 degrees around the ring. Scaling is applied
			// after rotation about the same center.
			m.setRotate(i*18 - 8, bmp.getWidth()/2, bmp.getHeight()/2);
			m.postScale(multiplier, multiplier, bmp.getWidth()/2f, bmp.getHeight()/2f);
			
			// The output keeps the source size, so any part pushed past the edges by rotation or
			// the 1.2 scale is clipped.
			newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(newBmp);
			
			canvas.drawBitmap(bmp, m, paint);
			
			FileOutputStream fos;
			try {
				// World-readable mode lets the widget host, a separate process, open the file
				// through the Uri set in updateAppWidget.
				fos = context.openFileOutput(id + "_" + which + ".png", Context.MODE_WORLD_READABLE);
				newBmp.compress(Bitmap.CompressFormat.PNG,  100, fos);
				fos.close();
			} catch (FileNotFoundException e) {
				// On failure no redraw is requested: the redraw would find file 0 missing and write
				// again at once. The next tick tries again.
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			m.reset();
		}
		
		// The broadcast is sent only after all twenty files exist, so the redraw it triggers finds
		// the complete set.
		Intent i = new Intent(BATT_WIDGET_UPDATE);
		context.sendBroadcast(i);
	}
	
	private PendingIntent createBattTickIntent(Context context) {
        Intent intent = new Intent(BATT_WIDGET_UPDATE);
        // The same action, request code 2 and flag produce an equal PendingIntent in onEnabled and
        // onDisabled, so the cancel matches the alarm that was set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
        
    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first tick fires at once and then every 30 seconds. RTC does not wake the device, so
        // ticks due during sleep are delivered on wake.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 30000, createBattTickIntent(context));
    }
    
    @Override
    public void onDisabled(Context context) {
    	super.onDisabled(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createBattTickIntent(context));
    }
}
