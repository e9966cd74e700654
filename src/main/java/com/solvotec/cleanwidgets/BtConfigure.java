/*
 * Runs when a Bluetooth toggle widget is placed and lets the user pick the "on" icon color, the
 * background and the "off" icon color from three spinners. Each selection is saved at once for
 * this widget id through ConfigHelper, stored again as the last-used index so the next setup
 * starts from it, and shown in the preview views. OK draws the widget through
 * BtWidget.updateAppWidget from the saved settings and returns the id. The bgDrawables array
 * serves both the background preview and the exit path, which recycles it once.
 */
package com.solvotec.cleanwidgets;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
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

public class BtConfigure extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	String[] colorList, color2List, bgList;
	TypedArray bgDrawables;
	Button okBtn, cancelBtn;
	Spinner colorSpinner, bgSpinner, color2Spinner;
	RelativeLayout previewBg, previewBgOff;
	ImageView previewIcon, previewIconOff, previewWall;
	private int mAppWidgetId;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.btconfig);
		
		colorList = getResources().getStringArray(R.array.array_widgetcolors);
		color2List = getResources().getStringArray(R.array.array_widgetcolors2);
		bgList = getResources().getStringArray(R.array.array_widgetbgs);
		bgDrawables = getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
		
		// Set before anything else so that leaving by Back, or the early finish below, reports a
		// cancel to the widget host.
		setResult(RESULT_CANCELED);
		Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    if (extras != null) {
	        // A missing extra keeps INVALID_APPWIDGET_ID as the value, which leads to the finish
	        // just below.
	        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    }

	    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	        finish();
	    }
	    
	    okBtn = (Button)findViewById(R.id.okBtn);
	    cancelBtn = (Button)findViewById(R.id.cancelBtn);
	    colorSpinner = (Spinner)findViewById(R.id.colorSpin);
	    bgSpinner = (Spinner)findViewById(R.id.bgSpin);
	    color2Spinner = (Spinner)findViewById(R.id.color2Spin);
	    
	    okBtn.setOnClickListener(this);
	    cancelBtn.setOnClickListener(this);
	    colorSpinner.setOnItemSelectedListener(this);
	    bgSpinner.setOnItemSelectedListener(this);
	    color2Spinner.setOnItemSelectedListener(this);
	    
	    previewBg = (RelativeLayout)findViewById(R.id.widgetPreviewBg);
	    previewBgOff = (RelativeLayout)findViewById(R.id.widgetPreviewBgOff);
	    previewIcon = (ImageView)findViewById(R.id.widgetPreviewIcon);
	    previewIconOff = (ImageView)findViewById(R.id.widgetPreviewIconOff);
	    previewWall = (ImageView)findViewById(R.id.widgetPreviewWallpaper);
	    
	    WallpaperManager wpm = WallpaperManager.getInstance(this);
	    // A null WallpaperInfo means a static wallpaper rather than a live one; only then is its
	    // drawable shown behind the preview.
	    if(wpm.getWallpaperInfo()==null){
	    	Drawable currWall = wpm.peekDrawable();
	    	if(currWall!=null){
	    		previewWall.setImageDrawable(currWall);
	    	}
    	}
	    
	    // Spinner positions are indexes into these arrays, and onItemSelected relies on that when
	    // it reads colorList[pos] and color2List[pos], so adapter order must match array order.
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, colorList);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    colorSpinner.setAdapter(adapter);
	    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bgList);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    bgSpinner.setAdapter(adapter);
	    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, color2List);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    color2Spinner.setAdapter(adapter);
	    
	    // Restore selections from last config
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // A Spinner reports its first selection once it is laid out, so these restored indexes
	    // reach onItemSelected even if the user changes nothing, and they are saved for the new
	    // widget id there.
	    colorSpinner.setSelection(prefs.getInt("SelectionLastColor", 0));
	    bgSpinner.setSelection(prefs.getInt("SelectionLastBg", 0));
	    color2Spinner.setSelection(prefs.getInt("SelectionLastColor2", 0));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// The settings are already saved by onItemSelected, so OK only needs to draw the widget
		// and return the id in the result intent.
		if(v==okBtn){
			Context context = BtConfigure.this;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			BtWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			bgDrawables.recycle();
			// Cleared after recycling so onDestroy does not recycle the same array a second time.
			bgDrawables = null;
			BtConfigure.this.finish();
		}
		if(v == cancelBtn){
			setResult(RESULT_CANCELED);
			bgDrawables.recycle();
			bgDrawables = null;
			BtConfigure.this.finish();
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// One editor per callback; whichever branch runs commits it.
		SharedPreferences.Editor prefs =
				PreferenceManager.getDefaultSharedPreferences(BtConfigure.this).edit();
		
		// Saves the color preference
		if(parent == colorSpinner){
			// The display name is stored, not the index, and BtWidget matches the on-screen names
			// such as "Green" against it. Positions 0 to 6 map to icons in array order; a higher
			// position keeps the previous preview.
			ConfigHelper.saveColorPref(BtConfigure.this, mAppWidgetId, colorList[pos]);
			if(pos == 0){
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_green));
			}
			else if(pos == 1){
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_seagreen));
			}
			else if(pos == 2){
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_blue));
			}
			else if(pos == 3){
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_purple));
			}
			else if(pos == 4){
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_pink));
			}
			else if(pos == 5){
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_red));
			}
			else if(pos == 6){
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_yellow));
			}
			prefs.putInt("SelectionLastColor", pos);
			prefs.commit();
		}
		// Saves the background preference
		else if(parent == bgSpinner){
			// The background is stored as an index, which BtWidget resolves through the same
			// drawable array.
			ConfigHelper.saveBackgroundPref(BtConfigure.this, mAppWidgetId, pos);
			
			// The on and off previews always get the same background.
			previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));
			previewBgOff.setBackgroundDrawable(bgDrawables.getDrawable(pos));
			
			prefs.putInt("SelectionLastBg", pos);
			prefs.commit();
		}
		// Saves the color2 preference
		else if(parent == color2Spinner){
			// BtWidget checks only for "White" here; any other stored name gets the black icon.
			ConfigHelper.saveColor2Pref(BtConfigure.this, mAppWidgetId, color2List[pos]);
			if(pos == 0){
				previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_white));
			}
			else if(pos == 1){
				previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_black));
			}
			prefs.putInt("SelectionLastColor2", pos);
			prefs.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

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
