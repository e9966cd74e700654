/*
 * Configures one flashlight home-screen widget: three spinners pick the "on" icon colour, the
 * "off" icon colour and the background. Each pick is saved at once for this widget id through
 * ConfigHelper and shown in a live preview. OK then asks FlashlightWidget to redraw that widget
 * and returns its id. The last positions chosen are also kept in the default shared preferences,
 * so the next configuration starts from them. The background TypedArray is recycled by OK or
 * Cancel, or by onDestroy if the activity is left any other way.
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

public class FlashlightConfigure extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	/**
	 * The entry at each index is the label shown at that spinner position; the two colour lists'
	 * entries are also the values saved for the widget.
	 */
	String[] colorList, bgList, color2List;
	Spinner colorSpinner, color2Spinner, bgSpinner;
	Button okBtn, cancelBtn;
	RelativeLayout previewBg, previewBgOff;
	ImageView previewIcon, previewIconOff, previewWall;
	/**
	 * Indexed by background spinner position, so its order must match bgList.
	 */
	TypedArray bgDrawables;
	/**
	 * Id of the widget being configured; every preference written here is keyed by it.
	 */
	private int mAppWidgetId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashlightconfig);
		
		colorList = getResources().getStringArray(R.array.array_widgetcolors);
		bgList = getResources().getStringArray(R.array.array_widgetbgs);
		color2List = getResources().getStringArray(R.array.array_widgetcolors2);
		bgDrawables = getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
				
		// Set before anything else so that any exit other than OK reports cancellation to the
		// widget host.
		setResult(RESULT_CANCELED);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() only schedules closing, so the setup below still runs for an invalid id.
			finish();
		}
		
		okBtn = (Button)findViewById(R.id.okBtn);
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		colorSpinner = (Spinner)findViewById(R.id.colorSpin);
		color2Spinner = (Spinner)findViewById(R.id.color2Spin);
		bgSpinner = (Spinner)findViewById(R.id.bgSpin);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		colorSpinner.setOnItemSelectedListener(this);
		color2Spinner.setOnItemSelectedListener(this);
		bgSpinner.setOnItemSelectedListener(this);
		previewBg = (RelativeLayout)findViewById(R.id.widgetPreviewBg);
		previewBgOff = (RelativeLayout)findViewById(R.id.widgetPreviewBgOff);
		previewIcon = (ImageView)findViewById(R.id.widgetPreviewIcon);
		previewIconOff = (ImageView)findViewById(R.id.widgetPreviewIconOff);
		previewWall = (ImageView)findViewById(R.id.widgetPreviewWallpaper);
		
		//current wallpaper(if possible)
		WallpaperManager wpm = WallpaperManager.getInstance(this);
		// getWallpaperInfo is null only for a static wallpaper; a live one leaves the preview's
		// default image, as does a null from peekDrawable.
		if( wpm.getWallpaperInfo()==null ){
			Drawable currWall = wpm.peekDrawable();
			if( currWall!=null ) previewWall.setImageDrawable(currWall);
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
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Setting the selection makes each spinner report onItemSelected, so the restored
		// positions are saved for this widget even if the user changes nothing; e.g. a stored
		// SelectionLastBg of 2 saves background 2.
		colorSpinner.setSelection(prefs.getInt("SelectionLastColor", 0));
		bgSpinner.setSelection(prefs.getInt("SelectionLastBg", 0));
		color2Spinner.setSelection(prefs.getInt("SelectionLastColor2", 0));
	}

	public void onClick(View v) {
		if (v==okBtn) {
        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // The preferences were already written during selection, so the widget can be drawn
            // from them before the result is returned.
            FlashlightWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            // Clearing the field after recycling keeps onDestroy from recycling the same array
            // twice.
            bgDrawables.recycle();
            bgDrawables = null;
            finish();
		} else if (v==cancelBtn) {
			setResult(RESULT_CANCELED);
			bgDrawables.recycle();
			bgDrawables = null;
			finish();
		}
	}

	/**
	 * pos indexes both the spinner's label array and, for the background, bgDrawables.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (parent==colorSpinner) {
    		ConfigHelper.saveColorPref(this, mAppWidgetId, colorList[pos]);
        	// Positions 0 to 6 each pick an icon; any higher position still saves the colour but
        	// leaves the preview icon as it was.
        	if (pos==0) {
        		previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_green));
        	}
        	else if (pos==1) {
        		previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_seagreen));
        	}
        	else if (pos==2) {
        		previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_blue));
        	}
        	else if (pos==3) {
        		previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_purple));
        	}
        	else if (pos==4) {
        		previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_pink));
        	}
        	else if (pos==5) {
        		previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_red));
        	}
        	else if (pos==6) { 
        		previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_yellow));
        	}
        	// save last selection
        	prefs.putInt("SelectionLastColor", pos);
        	// commit writes synchronously, so the position is stored before the next selection
        	// event.
        	prefs.commit();
        }
        else if (parent==bgSpinner) {
        	// The background is stored as an index, not a label; the widget resolves it through
        	// the same drawable array.
        	ConfigHelper.saveBackgroundPref(this, mAppWidgetId, pos);
        	previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));
        	// The on and off previews share one background.
        	previewBgOff.setBackgroundDrawable(bgDrawables.getDrawable(pos));
        	// save last selection
        	prefs.putInt("SelectionLastBg", pos);
        	prefs.commit();
        }
        else if (parent==color2Spinner) {
        	ConfigHelper.saveColor2Pref(this, mAppWidgetId, color2List[pos]);
        	// Only positions 0 and 1 change the off preview.
        	if (pos==0) {
        		previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_white));
        	}
        	else if (pos==1) {
        		previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_black));
        	}
        	// save last selection
        	prefs.putInt("SelectionLastColor2", pos);
        	prefs.commit();
        }
	}
	
	/**
	 * Required by the listener interface; nothing is saved here.
	 */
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
