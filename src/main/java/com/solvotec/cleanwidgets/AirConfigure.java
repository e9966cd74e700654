/*
 * Lets the user choose the icon colours and the background for one airplane-mode widget instance,
 * previewing each choice over the current wallpaper. Each spinner change is saved at once through
 * ConfigHelper under the widget id, and its position is also stored under shared keys that
 * pre-select the spinners the next time. OK asks AirWidget to redraw the widget from those saved
 * settings and returns the id with RESULT_OK. Cancel, Back or a missing id leave RESULT_CANCELED
 * in place. The background drawable array stays open for the activity's life and is released by a
 * button, or by onDestroy if no button cleared it.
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

public class AirConfigure extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	
	/**
	 * Id of the widget instance being set up, and the key for every ConfigHelper save. An int
	 * field starts at 0, which is also the value of INVALID_APPWIDGET_ID, so the id stays invalid
	 * when the intent has no extras at all.
	 */
	private int mAppWidgetId;
	Button okBtn, cancelBtn;
	RelativeLayout previewBg, previewBgOff;
	ImageView previewIcon, previewIconOff, previewWall;
	Spinner colorSpinner, color2Spinner, bgSpinner;
	/**
	 * The colour strings themselves are what gets saved. AirWidget later matches them against
	 * fixed names such as "Green", so the resource entries must keep exactly that spelling.
	 */
	String[] colorList, color2List, bgList;
	/**
	 * Indexed by the background spinner position, so its entries must be listed in the same order
	 * as bgList.
	 */
	TypedArray bgDrawables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the view layout resource to use.
        setContentView(R.layout.airconfig);
        colorList = getResources().getStringArray(R.array.array_widgetcolors);
        color2List = getResources().getStringArray(R.array.array_widgetcolors2);
        bgList = getResources().getStringArray(R.array.array_widgetbgs);
        bgDrawables = getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
        
        // Set before anything else so that every exit short of OK, including the early finish
        // below, reports the widget as not configured to the host.
        setResult(RESULT_CANCELED);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        okBtn = (Button) findViewById(R.id.okBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        colorSpinner = (Spinner) findViewById(R.id.colorSpin);
        bgSpinner = (Spinner) findViewById(R.id.bgSpin);
        color2Spinner = (Spinner) findViewById(R.id.color2Spin);
        
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        colorSpinner.setOnItemSelectedListener(this);
        bgSpinner.setOnItemSelectedListener(this);
        color2Spinner.setOnItemSelectedListener(this);
        
        //build the preview widget starting background
        previewBg = (RelativeLayout) findViewById(R.id.widgetPreviewBg);
        previewBgOff = (RelativeLayout) findViewById(R.id.widgetPreviewBgOff);
        previewIcon = (ImageView) findViewById(R.id.widgetPreviewIcon);
        previewIconOff = (ImageView) findViewById(R.id.widgetPreviewIconOff);
        previewWall = (ImageView) findViewById(R.id.widgetPreviewWallpaper);
        
        //set the wallpaper; a live wallpaper already shows up behind the widget
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        // getWallpaperInfo is non-null only for a live wallpaper. For a static one the current
        // drawable is shown in the preview, so colours can be judged against the real home screen.
        // If peekDrawable returns null, the preview keeps its layout default.
        if(wpm.getWallpaperInfo()==null)
        {
        	Drawable currWall = wpm.peekDrawable();
            if(currWall!=null)
            {
            	previewWall.setImageDrawable(currWall);
            }
        }
        
        //set the color spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, colorList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		colorSpinner.setAdapter(adapter);
		//set the background spinner
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, bgList);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bgSpinner.setAdapter(adapter2);
		//set the color 2 spinner
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, color2List);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		color2Spinner.setAdapter(adapter3);
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These positions come from keys shared with BattConfigure rather than from this widget
        // id, so the last choice made in either screen is pre-selected here.
        colorSpinner.setSelection(prefs.getInt("SelectionLastColor", 0));
        bgSpinner.setSelection(prefs.getInt("SelectionLastBg", 0));
        color2Spinner.setSelection(prefs.getInt("SelectionLastColor2", 0));
    }
	
	@Override
	public void onClick(View v) {
		
		if(v == okBtn)
		{
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // The redraw reads the values already saved by onItemSelected through ConfigHelper,
            // not the spinners, so nothing more needs saving at this point.
            AirWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            // bgDrawables is recycled here or in onDestroy and must not be used afterwards.
            bgDrawables.recycle();
            bgDrawables = null;
            finish();
		}
		else if(v == cancelBtn)
		{
			setResult(RESULT_CANCELED);
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		}
	}

	/**
	 * Spinners also report their initial selection after layout. This therefore runs once per
	 * spinner on first display and saves the restored choice for this widget even if the user
	 * changes nothing. The per-widget value goes to ConfigHelper, and the bare position goes to
	 * the shared keys read in onCreate.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		
		//something in a spinner has changed
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if(parent==colorSpinner)
		{
			ConfigHelper.saveColorPref(this, mAppWidgetId, colorList[pos]);
			
			// Positions follow the order of array_widgetcolors; for example, pos 3 gives the
			// purple airplane. A position above 6 leaves the preview icon unchanged, although its
			// name is still saved above.
			if(pos==0) //Green
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.airplane_green));
			}
			else if(pos==1) //Sea Green
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.airplane_seagreen));
			}
			else if(pos==2) //Blue
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.airplane_blue));
			}
			else if(pos==3) //Purple
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.airplane_purple));
			}
			else if(pos==4) //Pink
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.airplane_pink));
			}
			else if(pos==5) //Red
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.airplane_red));
			}
			else if(pos==6) //Yellow
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.airplane_yellow));
			}
			
			prefs.putInt("SelectionLastColor", pos);
			prefs.commit();
		}
		else if(parent == bgSpinner)
		{
			ConfigHelper.saveBackgroundPref(this, mAppWidgetId, pos);
			
			// The on-state and off-state previews take the drawable at the same index, so both
			// always show one background; for example, pos 2 sets entry 2 on each.
			previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));
			previewBgOff.setBackgroundDrawable(bgDrawables.getDrawable(pos));

			prefs.putInt("SelectionLastBg", pos);
			prefs.commit();
		}
		else if(parent == color2Spinner)
		{
			ConfigHelper.saveColor2Pref(this, mAppWidgetId, color2List[pos]);
			
			// Only two off-state colours are mapped: pos 0 is white and pos 1 is black. Any other
			// position keeps the previous icon.
			if(pos==0) //White
			{
				previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.airplane_white));
			}
			else if(pos==1) //Black
			{
				previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.airplane_black));
			}
			
			prefs.putInt("SelectionLastColor2", pos);
			prefs.commit();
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
