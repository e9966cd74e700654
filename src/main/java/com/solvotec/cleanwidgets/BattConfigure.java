/*
 * Lets the user choose the icon colour, text colour and background for one battery widget
 * instance, previewing each choice over the current wallpaper. Each spinner change is saved at
 * once through ConfigHelper under the widget id, and its position is also stored under shared keys
 * that pre-select the spinners next time. OK has BattWidget redraw the widget from those saved
 * settings and returns the id with RESULT_OK. Any other exit leaves RESULT_CANCELED in place. The
 * background drawable array stays open until a button or onDestroy recycles it.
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
import android.widget.TextView;

public class BattConfigure extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	
	/**
	 * Key for every ConfigHelper save. An int field starts at 0, the same value as
	 * INVALID_APPWIDGET_ID, so an intent without extras also leads to finish below.
	 */
	private int mAppWidgetId;
	Button okBtn, cancelBtn;
	TextView previewText; //this is used to manipulate the text
	ImageView previewIcon, previewWall, previewCharge;
	RelativeLayout previewBg;
	Spinner colorSpinner, color2Spinner, bgSpinner;
	/**
	 * The chosen colour strings, not their positions, are what ConfigHelper stores for the main
	 * and second colours, while the background is stored as a position.
	 */
	String[] colorList, color2List, bgList;
	TypedArray bgDrawables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the view layout resource to use.
        setContentView(R.layout.battconfig);
        // Set before anything else so that every exit short of OK, including the early finish
        // below, reports the widget as not configured to the host.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        colorList = getResources().getStringArray(R.array.array_widgetcolors);
        bgList = getResources().getStringArray(R.array.array_widgetbgs);
        color2List = getResources().getStringArray(R.array.array_widgetcolors2);
        // Held until OK, cancel or onDestroy recycles it. The background spinner indexes it by
        // position.
        bgDrawables = getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
        
        okBtn = (Button) findViewById(R.id.okBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        color2Spinner = (Spinner) findViewById(R.id.color2Spin);
        colorSpinner = (Spinner) findViewById(R.id.colorSpin);
        bgSpinner = (Spinner) findViewById(R.id.bgSpin);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        colorSpinner.setOnItemSelectedListener(this);
        color2Spinner.setOnItemSelectedListener(this);
        bgSpinner.setOnItemSelectedListener(this);
        
        
        //build the preview widget
        previewBg = (RelativeLayout) findViewById(R.id.widgetPreviewBg);
        previewIcon = (ImageView) findViewById(R.id.widgetPreviewIcon);
        previewCharge = (ImageView) findViewById(R.id.widgetPreviewCharge); 
        previewText = (TextView) findViewById(R.id.widgetPreviewText);
        previewWall = (ImageView) findViewById(R.id.widgetPreviewWallpaper);
        //set the wallpaper; a live wallpaper already shows up behind the widget
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        // getWallpaperInfo is non-null only for a live wallpaper. For a static one the current
        // drawable is copied into the preview, unless peekDrawable returns null.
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
        // These keys are shared with AirConfigure and are not tied to a widget id, so the last
        // choice made in either screen is pre-selected here.
        colorSpinner.setSelection(prefs.getInt("SelectionLastColor", 0));
        bgSpinner.setSelection(prefs.getInt("SelectionLastBg", 0));
        color2Spinner.setSelection(prefs.getInt("SelectionLastColor2", 0));
    }

	@Override
	public void onClick(View v) {
		if(v == okBtn)
		{
            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // The redraw reads the values onItemSelected already saved through ConfigHelper, not
            // the spinners themselves.
            BattWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            // Recycled on OK or cancel, else in onDestroy. bgDrawables must not be touched after
            // this.
            bgDrawables.recycle();
            bgDrawables = null;
            finish();
		}
		else if(v == cancelBtn)
		{
			//user cancels everything
			setResult(RESULT_CANCELED);
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		}
	}

	/**
	 * Spinners also report their initial selection after layout. This therefore runs once per
	 * spinner on first display and saves the restored choice for this widget even if nothing is
	 * changed. The per-widget value goes to ConfigHelper, and the position goes to the shared keys
	 * read in onCreate.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		//something in a spinner has changed
		if(parent==colorSpinner)
		{
			ConfigHelper.saveColorPref(this, mAppWidgetId, colorList[pos]);
			
			// Each main colour sets two images, the full battery and the charging bolt, so the two
			// stay in the same colour; for example, pos 5 gives the red pair. Positions above 6
			// change neither image, although the name is still saved.
			if(pos==0) //Green
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_green_full));
				previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_green));
			}
			else if(pos==1) //Sea Green
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_seagreen_full));
				previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_seagreen));
			}
			else if(pos==2) //Blue
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_blue_full));
				previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_blue));
			}
			else if(pos==3) //Purple
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_purple_full));
				previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_purple));
			}
			else if(pos==4) //Pink
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_pink_full));
				previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_pink));
			}
			else if(pos==5) //Red
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_red_full));
				previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_red));
			}
			else if(pos==6) //Yellow
			{
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_yellow_full));
				previewCharge.setImageDrawable(getResources().getDrawable(R.drawable.battery_lightning_yellow));
			}
			
			prefs.putInt("SelectionLastColor", pos);
			prefs.commit();
		}
		else if(parent == bgSpinner)
		{
			ConfigHelper.saveBackgroundPref(this, mAppWidgetId, pos);
			
			// Only one preview layout takes the background here. The index must match the order of
			// bgList; for example, pos 1 shows drawable entry 1.
			previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));

			prefs.putInt("SelectionLastBg", pos);
			prefs.commit();
		}
		else if(parent == color2Spinner)
		{
			ConfigHelper.saveColor2Pref(this, mAppWidgetId, color2List[pos]);
			
			// Here the second colour tints the preview text rather than an icon: pos 0 is white
			// and pos 1 is black. Any other position leaves the text colour as it was, though its
			// name is still saved above.
			if(pos==0) //White
			{
				previewText.setTextColor(getResources().getColor(R.color.white));
			}
			else if(pos==1) //Black
			{
				previewText.setTextColor(getResources().getColor(R.color.black));
			}
			
			// Stored under the same key AirConfigure uses, so choosing black here pre-selects
			// black in the airplane screen too.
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
