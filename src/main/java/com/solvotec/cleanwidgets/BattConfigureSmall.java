/*
 * Lets the user configure one small battery widget instance and previews the choices live. On
 * create it reads the widget id from the launching intent, fills four spinners from string arrays
 * and restores the last color, text-color and background positions from the default shared
 * preferences. Every spinner selection saves a per-widget preference (through ConfigHelper or
 * saveExtraPref) and updates the preview views. Three of the spinners also record their position
 * as a last-used choice shared by all widgets. OK draws the widget through
 * BattWidgetSmall.updateAppWidget and returns its id with RESULT_OK, while Cancel returns
 * RESULT_CANCELED.
 */
package com.solvotec.cleanwidgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class BattConfigureSmall extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	Button okBtn;
	Button cancelBtn;
	Spinner colorSpinner;
	Spinner color2Spinner;
	Spinner bgSpinner;
	Spinner extraSpinner;
	
	/**
	 * Id of the widget being configured; it keys every per-widget preference written here. It
	 * stays 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, when the intent carries no
	 * extras.
	 */
	private int mAppWidgetId;
	
	String[] colorList;
	String[] color2List;
	String[] bgList;
	String[] extraList;
	/**
	 * Parallel to bgList, so a bgSpinner position picks both the label and the drawable. It must
	 * be recycled exactly once, either in onClick, which also nulls it, or in onDestroy.
	 */
	TypedArray bgDrawables;
	
	RelativeLayout previewBg;
	ImageView previewIcon;
	ImageView previewCharge;
	TextView previewPercent;
	
	private static final String PREFS_NAME = "com.solvotec.cleanwidgets.BattConfigureSmall";
    /**
     * Per-widget keys are built as prefix plus id, so widget 42 stores its extra choice under
     * "battprefix_42" in the PREFS_NAME file.
     */
    private static final String PREFIX_EXTRA = "battprefix_";
	
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.battconfigsm);
		
		// Cancel is set first so that leaving the screen any way other than OK reports the widget
		// as not configured to the host.
		setResult(RESULT_CANCELED);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// finish() only schedules closing, so the setup below still runs for an invalid id.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		
		okBtn = (Button)findViewById(R.id.okBtn);
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		colorSpinner = (Spinner)findViewById(R.id.colorSpin);
		color2Spinner = (Spinner)findViewById(R.id.color2Spin);
		bgSpinner = (Spinner)findViewById(R.id.bgSpin);
		extraSpinner = (Spinner)findViewById(R.id.extraSpin);
		
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		colorSpinner.setOnItemSelectedListener(this);
		bgSpinner.setOnItemSelectedListener(this);
		extraSpinner.setOnItemSelectedListener(this);
		
		previewBg = (RelativeLayout)findViewById(R.id.widgetPreviewBg);
		previewIcon = (ImageView)findViewById(R.id.widgetPreviewIcon);
		previewCharge = (ImageView)findViewById(R.id.widgetPreviewCharge);
		previewPercent = (TextView)findViewById(R.id.widgetPreviewText);
		
		// Spinner positions index these arrays directly, so the order of array_widgetcolors must
		// match the pos-to-drawable chain in onItemSelected.
		colorList = getResources().getStringArray(R.array.array_widgetcolors);
		color2List = getResources().getStringArray(R.array.array_widgetcolors2);
		bgList = getResources().getStringArray(R.array.array_widgetbgs);
		extraList = getResources().getStringArray(R.array.array_battsm_extras);
		bgDrawables = getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
		
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, extraList);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		extraSpinner.setAdapter(adapter3);
		extraSpinner.setOnItemSelectedListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, colorList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		colorSpinner.setAdapter(adapter);
		colorSpinner.setOnItemSelectedListener(this);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bgList);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bgSpinner.setAdapter(adapter2);
		bgSpinner.setOnItemSelectedListener(this);
		ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, color2List);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		color2Spinner.setAdapter(adapter4);
		color2Spinner.setOnItemSelectedListener(this);
		
		SharedPreferences spRestore = PreferenceManager.getDefaultSharedPreferences(this);
		// A Spinner reports its initial selection through onItemSelected, so these restored
		// positions are also saved as the new widget's preferences.
		colorSpinner.setSelection(spRestore.getInt("SelectionLastColor", 0));
		color2Spinner.setSelection(spRestore.getInt("SelectionLastColor2", 0));
		bgSpinner.setSelection(spRestore.getInt("SelectionLastBg", 0));
	}
	
	@Override
	public void onClick(View v) {

		if (v == okBtn) {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			// The widget is drawn before the result is set, so the host gets an already rendered
			// widget back.
			BattWidgetSmall.updateAppWidget(this, appWidgetManager, mAppWidgetId);	
			
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			// Nulling the field after recycling stops onDestroy from recycling the same array a
			// second time.
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		}
		else if (v == cancelBtn) {
			setResult(RESULT_CANCELED);
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		}
	}
	
	@Override
    public void onNothingSelected(AdapterView<?> parent) {
    
    }
	
	static void saveExtraPref(Context context, int appWidgetId, String prefName) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.putString(PREFIX_EXTRA + appWidgetId, prefName);
		// commit() writes synchronously, so a loadExtraPref call made right after sees the new
		// value.
		prefs.commit();
	}
	
	static String loadExtraPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// A widget with nothing saved falls back to "Battery Percentage".
		return prefs.getString(PREFIX_EXTRA + appWidgetId, "Battery Percentage");
	}
	
	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    
		// Default preferences hold the last-used spinner positions shared by all widgets, unlike
		// the per-widget values saved through ConfigHelper.
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
    	if (parent == colorSpinner) {
    		ConfigHelper.saveColorPref(this, mAppWidgetId, colorList[pos]);
    		
    		// Positions 0 to 6 each pick a matching full-battery icon and charging icon; any
    		// higher position leaves the preview images unchanged.
    		if (pos == 0) {
    			previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_green_full));
    			previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_green));
    		}
    		else if (pos == 1) {
    			previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_seagreen_full));
    			previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_seagreen));
    		}
    		else if (pos == 2) {
    			previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_blue_full));
    			previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_blue));
    		}
    		else if (pos == 3) {
    			previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_purple_full));
    			previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_purple));
    		}
    		else if (pos == 4) {
    			previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_pink_full));
    			previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_pink));
    		}
    		else if (pos == 5) {
    			previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_red_full));
    			previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_red));
    		}
    		else if (pos == 6) {
    			previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_yellow_full));
    			previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_yellow));
    		}
    		prefs.putInt("SelectionLastColor", pos);
    		prefs.commit();
    	}
    	
    	else if(parent == bgSpinner) {
    		ConfigHelper.saveBackgroundPref(this, mAppWidgetId, pos);
    		// pos must lie within the typed array, so bgList and array_widgetbg_drawables need the
    		// same length and order.
    		previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));
    		prefs.putInt("SelectionLastBg", pos);
    		prefs.commit();
    	}
    	
    	else if (parent == extraSpinner) {
    		saveExtraPref(this, mAppWidgetId, extraList[pos]);
    		// Position 0 shows the percentage text, position 1 shows the charging icon, and any
    		// other position hides both.
    		if (pos == 0) {
    			previewCharge.setVisibility(View.GONE);
    			previewPercent.setVisibility(View.VISIBLE);
    		}
    		else if (pos == 1) {
    			previewCharge.setVisibility(View.VISIBLE);
    			previewPercent.setVisibility(View.GONE);
    		}
    		else {
    			previewCharge.setVisibility(View.GONE);
    			previewPercent.setVisibility(View.GONE);
    		}
    	}

    	else if (parent == color2Spinner) {
    		ConfigHelper.saveColor2Pref(this, mAppWidgetId, color2List[pos]);
    		// Position 0 turns the preview text white and 1 turns it black; other positions keep
    		// the current color but are still saved.
    		if (pos == 0) {
    			previewPercent.setTextColor(this.getResources().getColor(R.color.white));
    		}
    		else if (pos == 1) {
    			previewPercent.setTextColor(this.getResources().getColor(R.color.black));
    		}
    		prefs.putInt("SelectionLastColor2", pos);
    		prefs.commit();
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
