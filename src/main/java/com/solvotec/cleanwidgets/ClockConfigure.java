package com.solvotec.cleanwidgets;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration screen shown when a clock widget is placed. Every choice is saved per widget id as
 * soon as it is made, so pressing OK only has to draw the widget and return the id.
 */
public class ClockConfigure extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * One preferences file keyed by prefix plus widget id; for example, "prefix2_" with id 17
	 * gives "prefix2_17". ClockConfigureSmall uses the same file name and prefixes, so both
	 * screens read and write the same entries.
	 */
	private static final String PREFS_NAME = "com.solvotec.cleanwidgets.ClockConfigure";
    private static final String PREFIX_APP = "prefix2_";
    private static final String PREFIX_DATE = "prefix3_";
    private static final String PREFIX_TIMEF = "prefix_";
    private static final String PREFIX_ALARM = "prefix4_";
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	Button cancelBtn, okBtn;
	String[] formatList;
	String[] bgList;
	String[] color2List;
	TypedArray bgDrawables;
	CheckBox dateBox, alarmBox;
	RelativeLayout previewBg;
	Spinner appSpinner, formatSpinner, bgSpinner, color2Spinner;	
	ImageView previewClock, previewWall;
	TextView previewDate, previewAlarm;
	/**
	 * These start values match the defaults of loadDatePref (true) and loadAlarmPref (false), so
	 * an untouched checkbox and a missing key mean the same thing.
	 */
	boolean showDate = true, showAlarm = false;
	/**
	 * These two lists run in parallel: entry i of each describes the same app. Entry 0 is the
	 * "None"/"none" choice, and "none" is also what loadAppPref returns when nothing is stored.
	 */
	ArrayList<String> appPkgList = new ArrayList<String>();
	ArrayList<String> appNamesList = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clockconfig);
		//set result buy default to cancel
		setResult(RESULT_CANCELED);
		//find and assign widget id
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a widget id nothing can be keyed; the result is already set to canceled.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		formatList = getResources().getStringArray(R.array.array_timeformat);
		bgList = getResources().getStringArray(R.array.array_widgetbgs);
		color2List = getResources().getStringArray(R.array.array_widgetcolors2);
		// This must have the same length and order as array_widgetbgs, because one background
		// spinner position indexes both. It is recycled on OK or Cancel, else in onDestroy.
		bgDrawables = getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
		// Show and get a list of currently installed apps
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
		appNamesList.add("None");
		for (ResolveInfo apps : pkgAppsList) {
			appNamesList.add(apps.activityInfo.applicationInfo.loadLabel(pm).toString());
		}
		appPkgList.add("none");
		for (ResolveInfo apps : pkgAppsList) {
			appPkgList.add(apps.activityInfo.applicationInfo.packageName);
		}
		//find and link spinners
		appSpinner = (Spinner) findViewById(R.id.appSpin);
		bgSpinner = (Spinner) findViewById(R.id.bgSpin);
		color2Spinner = (Spinner) findViewById(R.id.color2Spin);
		formatSpinner = (Spinner) findViewById(R.id.milSpin);
		appSpinner.setOnItemSelectedListener(this);
		bgSpinner.setOnItemSelectedListener(this);
		formatSpinner.setOnItemSelectedListener(this);
		color2Spinner.setOnItemSelectedListener(this);
		// Find and link buttons, then my onClick method
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		okBtn = (Button) findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		//find and link checkbox
		dateBox = (CheckBox) findViewById(R.id.dateBox);
		alarmBox = (CheckBox) findViewById(R.id.alarmBox);
		dateBox.setOnClickListener(this);
		alarmBox.setOnClickListener(this);
		//link image and text fields for previews
		previewBg = (RelativeLayout) findViewById(R.id.widgetPreviewBg);
		previewClock = (ImageView) findViewById(R.id.widgetPreviewClockFace);
		previewDate = (TextView) findViewById(R.id.widgetPreviewDate);
		previewAlarm = (TextView) findViewById(R.id.widgetPreviewAlarm);
		previewWall = (ImageView) findViewById(R.id.widgetPreviewWallpaper);
		WallpaperManager wpm = WallpaperManager.getInstance(this);	
        // getWallpaperInfo is non-null only for a live wallpaper. In that case the preview keeps
        // whatever the layout shows.
        if (wpm.getWallpaperInfo() == null) {
			// get a 'fast fake' wallpaper otherwise
			Drawable currWall = wpm.peekDrawable();
			// peekDrawable can return null, for example when no wallpaper is cached.
			if (currWall != null)
				previewWall.setImageDrawable(currWall);
		}	
		//setup the app list
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, appNamesList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		appSpinner.setAdapter(adapter);
		//setup the background spinner
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bgList);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bgSpinner.setAdapter(adapter2);
		//setup the format spinner
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formatList);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formatSpinner.setAdapter(adapter3);
		//setup the color2 spinner
		ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, color2List);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		color2Spinner.setAdapter(adapter4);
		//set all the last selected items
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// These positions live in the default preferences, not per widget, so a new widget starts
    	// with the last choice made on any widget. The app and format spinners are not restored
    	// and start at position 0.
    	bgSpinner.setSelection(prefs.getInt("SelectionLastBg", 0));
    	color2Spinner.setSelection(prefs.getInt("SelectionLastColor2", 0));	    	
	}

	@Override
	public void onClick(View v) {
		if (v == okBtn) {
			// save preferences and update the widget
			Context mContext = ClockConfigure.this;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
			// The host sends no first update to a widget that has a configure activity, so it is
			// drawn here before RESULT_OK. It reads the values the listeners have already
			// committed.
			ClockWidget.updateAppWidget(mContext, appWidgetManager, mAppWidgetId);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			// The TypedArray must not be used after recycle, so this comes just before finish.
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		} else if (v == cancelBtn) {
			setResult(RESULT_CANCELED);
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		} else if (v == dateBox) {
			if (((CheckBox) v).isChecked()){
				showDate = true;
				previewDate.setVisibility(View.VISIBLE);				
			} else  {
				showDate = false;
				previewDate.setVisibility(View.INVISIBLE);
			}
    		// Written on every toggle, not on OK, so the stored value always matches the checkbox.
    		saveDatePref(ClockConfigure.this, mAppWidgetId, showDate);
		} else if (v == alarmBox) {
			if (((CheckBox) v).isChecked()){
				showAlarm = true;
				previewAlarm.setVisibility(View.VISIBLE);				
			} else  {
				showAlarm = false;
				previewAlarm.setVisibility(View.INVISIBLE);
			}
    		saveAlarmPref(ClockConfigure.this, mAppWidgetId, showAlarm);
		}
	}

/*		App Package Name Shared Preferences		*/
	
    // Write the app package name for this widget to the SharedPreferences object
    static void saveAppPref(Context context, int appWidgetId, String packageName) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREFIX_APP + appWidgetId, packageName);
        // commit writes synchronously, so a load right after this call, as in updateClockPreview,
        // sees the new value.
        prefs.commit();
    }

    // Read the app package name stored in the SharedPreferences object for this widget
    static String loadAppPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // "none" is the same value as the first entry of appPkgList.
        return prefs.getString(PREFIX_APP + appWidgetId, "none");
    }
    
/*		Time Format Shared Preferences		*/
    
    // Write the time format for this widget to the SharedPreferences object
    static void saveTimeFormatPref(Context context, int appWidgetId, Boolean militaryPref) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putBoolean(PREFIX_TIMEF + appWidgetId, militaryPref);
        prefs.commit();
    }

    // Read the time format stored in the SharedPreferences object for this widget
    static Boolean loadTimeFormatPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // With nothing stored, the widget uses the 12-hour format.
        return prefs.getBoolean(PREFIX_TIMEF + appWidgetId, false);
    }
    
/*		Show Date Shared Preferences		*/
    
    // Write the date showing option for this widget to the SharedPreferences object
    static void saveDatePref(Context context, int appWidgetId, Boolean datePref) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putBoolean(PREFIX_DATE + appWidgetId, datePref);
        prefs.commit();
    }

    // Read the date showing option stored in the SharedPreferences object for this widget
    static Boolean loadDatePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getBoolean(PREFIX_DATE + appWidgetId, true);
    }
    
/*		Show Alarm Icon Shared Preferences		*/
    
    // Write the alarm icon showing option for this widget to the SharedPreferences object
    static void saveAlarmPref(Context context, int appWidgetId, Boolean alarmPref) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putBoolean(PREFIX_ALARM + appWidgetId, alarmPref);
        prefs.commit();
    }

    // Read the alarm icon showing option stored in the SharedPreferences object for this widget
    static Boolean loadAlarmPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getBoolean(PREFIX_ALARM + appWidgetId, false);
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		// Let's save selection and make the user happy
        Context mContext = ClockConfigure.this;
		// The editor is committed only in the background and color2 branches.
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		if (parent == appSpinner) {
    		// pos indexes appPkgList because the adapter was built from appNamesList in the same
    		// order.
    		saveAppPref(mContext, mAppWidgetId, appPkgList.get(pos));
		} else if (parent == bgSpinner) {
			ConfigHelper.saveBackgroundPref(mContext, mAppWidgetId, pos);
			previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));
			prefs.putInt("SelectionLastBg", pos);
			prefs.commit();
		} else if (parent == formatSpinner) {
			// Only positions 0 and 1 map to a format; any other position saves nothing and leaves
			// the stored value unchanged.
			if (pos == 0) {
	    		saveTimeFormatPref(mContext, mAppWidgetId, false);
			} else if (pos == 1) {
	    		saveTimeFormatPref(mContext, mAppWidgetId, true);
			}
			// The preview reads the stored value, so the save above must come first.
			updateClockPreview();
		} else if (parent == color2Spinner) {
			// The display string itself is stored. updateClockPreview compares it with "White",
			// and any other string selects the black clock face. Positions 0 and 1 are taken to be
			// white and black.
			ConfigHelper.saveColor2Pref(mContext, mAppWidgetId, color2List[pos]);
			if (pos == 0) {
				previewDate.setTextColor(getResources().getColor(R.color.white));
				previewAlarm.setTextColor(getResources().getColor(R.color.whitetrans));
				previewAlarm.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.alarm_white), null, null, null);
			} else if (pos == 1) {
				previewDate.setTextColor(getResources().getColor(R.color.black));
				previewAlarm.setTextColor(getResources().getColor(R.color.blacktrans));
				previewAlarm.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.alarm), null, null, null);

			}
			updateClockPreview();
			prefs.putInt("SelectionLastColor2", pos);
			prefs.commit();
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	private void updateClockPreview() {
		// Picks one of four images from the pair (24-hour or not, "White" or not).
		boolean mili = loadTimeFormatPref(ClockConfigure.this, mAppWidgetId);
		final String color = ConfigHelper.loadColor2Pref(ClockConfigure.this, mAppWidgetId);
		if (mili == false) {
			if (color.equals("White"))
				previewClock.setImageDrawable(getResources().getDrawable(R.drawable.clock_preview_12));
			else 
				previewClock.setImageDrawable(getResources().getDrawable(R.drawable.clock_preview_12_black));
		} else {
			if (color.equals("White"))
				previewClock.setImageDrawable(getResources().getDrawable(R.drawable.clock_preview_24));
			else 
				previewClock.setImageDrawable(getResources().getDrawable(R.drawable.clock_preview_24_black));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving by Back or an early finish: the OK and Cancel buttons recycle the array
		// themselves and clear the field.
		if (bgDrawables != null) {
			bgDrawables.recycle();
		}
	}
}
