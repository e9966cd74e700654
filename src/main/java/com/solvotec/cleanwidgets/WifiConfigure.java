/*
 * Configuration screen for a wifi widget, built like VibConfigure. Three spinners choose the on
 * icon color, the off icon color and the background. Each choice is saved immediately for this
 * widget id through ConfigHelper and shown in on and off previews over the current static
 * wallpaper. OK draws the widget through WifiWidget.updateAppWidget and returns the id; every
 * other exit leaves the canceled result. The latest positions are kept under global keys so they
 * preselect the next configuration.
 */
package com.solvotec.cleanwidgets;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

public class WifiConfigure extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Without extras this stays 0, which equals INVALID_APPWIDGET_ID.
	 */
	private int mAppWidgetId;

	Button okBtn, cancelBtn;
	RelativeLayout previewBg, previewBgOff;
	Spinner colorSpinner, color2Spinner, bgSpinner;
	ImageView previewIcon, previewIconOff, previewWall;
	String[] colorList, bgList, color2List;
	/**
	 * Its entries are indexed by background spinner position.
	 */
	TypedArray bgDrawables;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.wificonfig);

		colorList = getResources().getStringArray(R.array.array_widgetcolors);
		color2List = getResources().getStringArray(R.array.array_widgetcolors2);
		bgList = getResources().getStringArray(R.array.array_widgetbgs);
		bgDrawables = getResources().obtainTypedArray(R.array.array_widgetbg_drawables);

		// Set before anything else, so backing out or an early finish reports canceled and the
		// host does not keep the widget.
		setResult(RESULT_CANCELED);

		/* Get AppWidgetId from Intent */
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		/* If there is not AppWidgetId, end activity */
		if (mAppWidgetId  == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() only schedules closing, and the rest of onCreate still runs.
			finish();
		}

		okBtn = (Button) findViewById(R.id.okBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		colorSpinner = (Spinner) findViewById(R.id.colorSpin);
		color2Spinner = (Spinner) findViewById(R.id.color2Spin);
		bgSpinner = (Spinner) findViewById(R.id.bgSpin);

		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		colorSpinner.setOnItemSelectedListener(this);
        color2Spinner.setOnItemSelectedListener(this);
		bgSpinner.setOnItemSelectedListener(this);

		previewBg = (RelativeLayout) findViewById(R.id.widgetPreviewBg);
		previewBgOff = (RelativeLayout) findViewById(R.id.widgetPreviewBgOff);
		previewIcon = (ImageView) findViewById(R.id.widgetPreviewIcon);
		previewIconOff = (ImageView) findViewById(R.id.widgetPreviewIconOff);
		previewWall = (ImageView) findViewById(R.id.widgetPreviewWallpaper);
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        // No WallpaperInfo means a static wallpaper. peekDrawable can still return null, in which
        // case the preview keeps its layout image.
        if (wpm.getWallpaperInfo() == null) {
        	Drawable currWall = wpm.peekDrawable();
        	if (currWall != null)
        		previewWall.setImageDrawable(currWall);
        }

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, colorList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		colorSpinner.setAdapter(adapter);
		
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, bgList);
	    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    bgSpinner.setAdapter(adapter2);
	    
	    ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, color2List);
	    adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    color2Spinner.setAdapter(adapter3);
	    
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // These keys are global and shared with VibConfigure, so the screen opens on the last
	    // choices made in either one. Each restored selection is also reported through
	    // onItemSelected and saved for this widget.
	    colorSpinner.setSelection(prefs.getInt("SelectionLastColor", 0));
	    bgSpinner.setSelection(prefs.getInt("SelectionLastBg", 0));
	    color2Spinner.setSelection(prefs.getInt("SelectionLastColor2", 0));

	}

	@Override
	public void onClick(View v) {
		
		if (v == okBtn) {	
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			// Renders from what the spinners have already saved for this id.
			WifiWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);

			/* Make sure we pass back the original appWidgetId */
			Intent resultValue = new Intent();
			// The OK result must carry the same id the host sent.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			
			setResult(RESULT_OK, resultValue);
			// The TypedArray is recycled on either button exit and must not be used afterwards.
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		} else if (v == cancelBtn) {
			setResult(RESULT_CANCELED);
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
		// One editor serves whichever spinner fired, and only that spinner's branch writes to it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		
		if (parent == colorSpinner) {
			// The name is saved, while the preview is chosen by position: with pos 4, colorList[4]
			// is saved and wifi_pink is shown. Positions beyond 6 leave the preview unchanged.
			ConfigHelper.saveColorPref(this, mAppWidgetId, colorList[pos]);
			
			if (pos == 0)
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_green));
			else if (pos == 1)
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_seagreen));
			else if (pos ==  2)
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_blue));
			else if (pos == 3)
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_purple));
			else if (pos == 4)
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_pink));
			else if (pos == 5)
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_red));
			else if (pos == 6)
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_yellow));
			
			prefsEdit.putInt("SelectionLastColor", pos);
			// commit writes the position synchronously.
			prefsEdit.commit();
		}

		else if (parent == bgSpinner) {
			// The raw position is stored, and both previews take the drawable at that same index.
			ConfigHelper.saveBackgroundPref(this, mAppWidgetId, pos);
			
			previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));
			previewBgOff.setBackgroundDrawable(bgDrawables.getDrawable(pos));

			prefsEdit.putInt("SelectionLastBg", pos);
			prefsEdit.commit();
		}
		
		else if (parent == color2Spinner) {
			// Only positions 0 and 1 change the off preview.
			ConfigHelper.saveColor2Pref(this, mAppWidgetId, color2List[pos]);
			
			if (pos == 0)
				previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.wifi_white));
				else if (pos == 1)
					previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.wifi_black));
			
			prefsEdit.putInt("SelectionLastColor2", pos);
			prefsEdit.commit();
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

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
