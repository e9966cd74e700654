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
 * Configuration screen for the small clock widget. It has no alarm option, and OK draws the widget
 * through ClockWidgetSmall.
 */
public class ClockConfigureSmall extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Same file name and prefixes as ClockConfigure, so entries are keyed by widget id alone. For
	 * example, the date option for id 5 is "prefix3_5" in both classes.
	 */
	private static final String PREFS_NAME = "com.solvotec.cleanwidgets.ClockConfigure";
    private static final String PREFIX_APP = "prefix2_";
    private static final String PREFIX_DATE = "prefix3_";
    private static final String PREFIX_TIMEF = "prefix_";
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	Button cancelBtn, okBtn;
	String[] formatList;
	String[] bgList;
	String[] color2List;
	TypedArray bgDrawables;
	CheckBox dateBox;
	RelativeLayout previewBg;
	Spinner appSpinner, formatSpinner, bgSpinner, color2Spinner;	
	ImageView previewClock, previewWall;
	TextView previewDate;
	/**
	 * Matches the default of loadDatePref (true), so an untouched checkbox and a missing key
	 * agree.
	 */
	boolean showDate = true;
	/**
	 * These lists run in parallel. Index 0 is "None"/"none", the same value loadAppPref returns
	 * when nothing is stored.
	 */
	ArrayList<String> appPkgList = new ArrayList<String>();
	ArrayList<String> appNamesList = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clockconfigsm);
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
		// This must match array_widgetbgs in length and order, since one spinner position indexes
		// both. It is recycled on OK or Cancel, else in onDestroy.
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
		color2Spinner.setOnItemSelectedListener(this);
		formatSpinner.setOnItemSelectedListener(this);
		// Find and link buttons, then my onClick method
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		okBtn = (Button) findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		//find and link checkbox
		dateBox = (CheckBox) findViewById(R.id.dateBox);
		dateBox.setOnClickListener(this);
		//link image and text fields for previews
		previewBg = (RelativeLayout) findViewById(R.id.widgetPreviewBg);
		previewClock = (ImageView) findViewById(R.id.widgetPreviewClockFace);
		previewDate = (TextView) findViewById(R.id.widgetPreviewDate);
		previewWall = (ImageView) findViewById(R.id.widgetPreviewWallpaper);
		WallpaperManager wpm = WallpaperManager.getInstance(this);	
        // Only a static wallpaper gives a drawable here; with a live wallpaper the layout's
        // default image stays.
        if (wpm.getWallpaperInfo() == null) {
			// get a 'fast fake' wallpaper otherwise
			Drawable currWall = wpm.peekDrawable();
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
    	// These are shared with ClockConfigure through the default preferences, so the last choice
    	// on either screen carries over. The app and format spinners start at position 0.
    	bgSpinner.setSelection(prefs.getInt("SelectionLastBg", 0));
    	color2Spinner.setSelection(prefs.getInt("SelectionLastColor2", 0));	    	
	}

	@Override
	public void onClick(View v) {
		if (v == okBtn) {
			// save preferences and update the widget
			Context mContext = ClockConfigureSmall.this;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
			// The host sends no first update to a widget with a configure activity, so the widget
			// is drawn here from the committed values before RESULT_OK.
			ClockWidgetSmall.updateAppWidget(mContext, appWidgetManager, mAppWidgetId);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			// The TypedArray must not be used after recycle.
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
    		// Saved on every toggle, so the stored value always follows the checkbox.
    		saveDatePref(ClockConfigureSmall.this, mAppWidgetId, showDate);
		}
	}

/*		App Package Name Shared Preferences		*/
	
    // Write the app package name for this widget to the SharedPreferences object
    static void saveAppPref(Context context, int appWidgetId, String packageName) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREFIX_APP + appWidgetId, packageName);
        prefs.commit();
    }

    // Read the app package name stored in the SharedPreferences object for this widget
    static String loadAppPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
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
        // With nothing stored, the 12-hour format is used.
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

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		// Let's save selection and make the user happy
        Context mContext = ClockConfigureSmall.this;
		// The editor is committed only in the background and color2 branches.
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		if (parent == appSpinner) {
    		// pos indexes appPkgList because the names adapter uses the same order.
    		saveAppPref(mContext, mAppWidgetId, appPkgList.get(pos));
		} else if (parent == bgSpinner) {
			ConfigHelper.saveBackgroundPref(mContext, mAppWidgetId, pos);
			previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));
			prefs.putInt("SelectionLastBg", pos);
			prefs.commit();
		} else if (parent == formatSpinner) {
			// Positions other than 0 and 1 save nothing.
			if (pos == 0) {
	    		saveTimeFormatPref(mContext, mAppWidgetId, false);
			} else if (pos == 1) {
	    		saveTimeFormatPref(mContext, mAppWidgetId, true);
			}
			// The preview reads the stored format, so the save must come first.
			updateClockPreview();
		} else if (parent == color2Spinner) {
			// The stored string is compared with "White" in updateClockPreview; anything else
			// gives the black clock face.
			ConfigHelper.saveColor2Pref(mContext, mAppWidgetId, color2List[pos]);
			if (pos == 0) {
				previewDate.setTextColor(getResources().getColor(R.color.white));
			} else if (pos == 1) {
				previewDate.setTextColor(getResources().getColor(R.color.black));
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
		boolean mili = loadTimeFormatPref(ClockConfigureSmall.this, mAppWidgetId);
		final String color = ConfigHelper.loadColor2Pref(ClockConfigureSmall.this, mAppWidgetId);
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
