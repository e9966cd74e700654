/*
 * Configuration screen for one sync-toggle widget instance, reached with the widget id in the
 * launching intent. Three spinners, filled from string arrays, choose the on color, the off color
 * and the background. A preview over the current static wallpaper shows each choice. Every
 * selection is saved right away for that widget id through ConfigHelper, and its position is kept
 * under global keys so later configurations start from it. OK redraws the widget through
 * SyncWidget.updateAppWidget and returns RESULT_OK with the id; Cancel or Back ends with
 * RESULT_CANCELED, and the background TypedArray is recycled once on the way out.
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

public class SyncConfigure extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener  {
    /**
     * Stays 0 if the intent has no extras; 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so that
     * case closes the screen.
     */
    private int mAppWidgetId;
    RelativeLayout previewBg;
    RelativeLayout previewBgOff;
    ImageView previewIcon;
    ImageView previewIconOff;
    ImageView previewWall;
    Spinner colorSpinner;
    Spinner color2Spinner;
    Spinner bgSpinner;
    Button okBtn;
    Button cancelBtn;
    /**
     * Color labels are persisted as text, so the widget's drawing code depends on these strings
     * exactly.
     */
    String[] colorList;
    String[] color2List;
    String[] bgList;
    /**
     * Indexed by bgSpinner position; bgList must follow the same order, since only the position is
     * saved.
     */
    TypedArray bgDrawables;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.syncconfig);
		colorList = getResources().getStringArray(R.array.array_widgetcolors);
        color2List = getResources().getStringArray(R.array.array_widgetcolors2);
        bgList = getResources().getStringArray(R.array.array_widgetbgs);
		bgDrawables = getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
		
        // Set first so any exit before OK reports the widget as not configured.
        setResult(RESULT_CANCELED);
        
    	Intent intent = getIntent();
    	Bundle extras = intent.getExtras();
    	if(extras != null)
    		mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
    	
    	// finish() does not return early, so the remaining setup still executes for an invalid id.
    	if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
    		finish();
        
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
    	
    	// Only a static wallpaper is copied into the preview; a live wallpaper or a null
    	// peekDrawable leaves the layout default.
    	WallpaperManager wpm = WallpaperManager.getInstance(this);
    	if(wpm.getWallpaperInfo()==null){
			Drawable currWall = wpm.peekDrawable();
			if(currWall != null)
				previewWall.setImageDrawable(currWall);
    	}
    	
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, colorList);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinner.setAdapter(adapter);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bgList);
    	adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bgSpinner.setAdapter(adapter2);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, color2List);
    	adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        color2Spinner.setAdapter(adapter3);
        
        // The same global keys as RotateConfigure, so both screens start on the most recent
        // choices. Each setSelection is reported through onItemSelected, which saves per-widget
        // values even when nothing is changed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        colorSpinner.setSelection(prefs.getInt("SelectionLastColor",0));
        color2Spinner.setSelection(prefs.getInt("SelectionLastColor2",0));
        bgSpinner.setSelection(prefs.getInt("SelectionLastBg",0));
        
	}

	/**
	 * OK draws the widget from the values onItemSelected has already committed, then returns the
	 * id so the host keeps the widget.
	 */
	public void onClick(View v)
	{
		if(v == okBtn){
			final Context context = this;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Reads the stored preferences, not the spinners, so it depends on each choice having
            // been saved first.
            SyncWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            // bgDrawables is recycled on both button exits and must not be read afterwards.
            bgDrawables.recycle();
            bgDrawables = null;
            finish();
		} else if(v == cancelBtn){
			// Choices already written for this widget id remain; only the result tells the host to
			// drop it.
			setResult(RESULT_CANCELED);
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editPref = prefs.edit();
		
		if(parent == colorSpinner){
			// The label text is what gets stored, so the order of array_widgetcolors must match
			// the branches below; a position above 6 is saved but changes no preview icon.
			ConfigHelper.saveColorPref(this, mAppWidgetId, colorList[pos]);
	        if(pos == 0)
	        	previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.sync_green));
	        else if(pos == 1)
	        	previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.sync_seagreen));
	        else if(pos == 2)
	        	previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.sync_blue));
	        else if(pos == 3)
	        	previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.sync_purple));
	        else if(pos == 4)
	        	previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.sync_pink));
	        else if(pos == 5)
	        	previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.sync_red));
	        else if(pos == 6)
	        	previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.sync_yellow));
	    	editPref.putInt("SelectionLastColor",pos);
			// commit is synchronous, so an OK click right after sees the new value.
			editPref.commit();
	        
		} else if(parent == bgSpinner){
			// Saves the index that the widget later resolves against the same drawable array.
			ConfigHelper.saveBackgroundPref(this, mAppWidgetId, pos);
	        // Needs the TypedArray unrecycled, which holds until a button exit or onDestroy.
	        previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));
	        previewBgOff.setBackgroundDrawable(bgDrawables.getDrawable(pos));
	        editPref.putInt("SelectionLastBg",pos);
	        editPref.commit();
		} else if(parent == color2Spinner){
			ConfigHelper.saveColor2Pref(this, mAppWidgetId, color2List[pos]);
			// Position 0 previews the white off icon and position 1 the black one.
			if(pos == 0)
	        	previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.sync_white));
	        else if(pos == 1)
	        	previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.sync_black));
			editPref.putInt("SelectionLastColor2",pos);
	        editPref.commit();
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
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
