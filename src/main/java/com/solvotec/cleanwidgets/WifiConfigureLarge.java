/*
 * Lets the user pick an on-color, an off-color and a background for a newly placed large WiFi
 * widget, and shows each choice on a local preview before it is committed. onCreate reads the
 * widget id from the launching intent. It fills three spinners from string-array resources and
 * restores their last positions from default shared preferences. Each selection goes to
 * onItemSelected, which passes it to ConfigHelper under the widget id, redraws the preview and
 * remembers the position. OK asks WifiWidgetLarge.updateAppWidget to draw the widget and returns
 * RESULT_OK with the id, while Cancel or Back leaves RESULT_CANCELED.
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
import android.widget.TextView;

public class WifiConfigureLarge extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	// --- Constants / Variables ---
	private int mAppWidgetId;

	// --- Widgets ---
	Spinner colorSpinner;
	Spinner bgSpinner;
	Spinner color2Spinner;
	/**
	 * Spinner positions index these arrays directly, so the order of each array must match the pos
	 * checks in onItemSelected.
	 */
	String[] colorList;
	String[] color2List;
	String[] bgList;
	/**
	 * Backgrounds indexed by the background spinner position, so array_widgetbg_drawables needs at
	 * least as many entries as array_widgetbgs. It is held open from onCreate until OK, Cancel or
	 * onDestroy recycles it, and the buttons set the field to null so it is recycled only once.
	 */
	TypedArray bgDrawables;
	Button okBtn;
	Button cancelBtn;
	RelativeLayout previewBg;
	RelativeLayout previewBgOff;
	ImageView previewIcon;
	ImageView previewIconOff;
	ImageView previewWall;
	TextView previewText;
	TextView previewTextOff;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the view layout resource to use.
		setContentView(R.layout.wificonfiglarge);

		// Load color/BG lists
		colorList = getResources().getStringArray(R.array.array_widgetcolors);
		color2List = getResources().getStringArray(R.array.array_widgetcolors2);
		bgList = getResources().getStringArray(R.array.array_widgetbgs);
		bgDrawables = getResources().obtainTypedArray(
				R.array.array_widgetbg_drawables);

		// Set the result to CANCELED.
		// This will cause the widget host to cancel out of the widget placement
		// if they press the back button.
		setResult(RESULT_CANCELED);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras, mAppWidgetId keeps its field default of 0, which is the value of
		// AppWidgetManager.INVALID_APPWIDGET_ID, so the check below still closes the activity.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() only asks for the activity to close, so the rest of onCreate still runs and
			// every view below is still looked up and wired.
			finish();
		}

		// Get stuff&set stuff of UI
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

		// Get preview views
		previewBg = (RelativeLayout) findViewById(R.id.widgetPreviewBg);
		previewBgOff = (RelativeLayout) findViewById(R.id.widgetPreviewBgOff);
		previewIcon = (ImageView) findViewById(R.id.widgetPreviewIcon);
		previewIconOff = (ImageView) findViewById(R.id.widgetPreviewIconOff);
		previewWall = (ImageView) findViewById(R.id.widgetPreviewWallpaper);
		previewText = (TextView) findViewById(R.id.widgetPreviewText);
		previewTextOff = (TextView) findViewById(R.id.widgetPreviewTextOff);

		// Wallpaper
		WallpaperManager wpm = WallpaperManager.getInstance(this);
		// Only a static wallpaper is copied into the preview: getWallpaperInfo returns null unless
		// a live wallpaper is set. If peekDrawable also returns null, the layout's own image
		// stays.
		if (wpm.getWallpaperInfo() == null) {
			Drawable currWall = wpm.peekDrawable();
			if (currWall != null) {
				previewWall.setImageDrawable(currWall);
			}
		}

		// Init the ListArrays for Spinners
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

		// Load last spinner selections
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A default of 0 selects the first entry the first time through. Once the spinners are
		// laid out they report these selections to onItemSelected, so the restored choices are
		// also stored for the new widget id even if the user presses OK without touching a
		// spinner.
		colorSpinner.setSelection(prefs.getInt("SelectionLastColor", 0));
		bgSpinner.setSelection(prefs.getInt("SelectionLastBg", 0));
		color2Spinner.setSelection(prefs.getInt("SelectionLastColor2", 0));
	}

	@Override
	public void onClick(View v) {

		// Views are compared by identity with the buttons found in onCreate.
		if (v == okBtn) {
			final Context context = WifiConfigureLarge.this;

			// It is the responsibility of the configuration activity to update
			// the app widget
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			// The widget is drawn from the prefs that onItemSelected saved, before the host gets
			// the result.
			WifiWidgetLarge.updateAppWidget(context, mgr, mAppWidgetId);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			// The host reads the same id back from the result extras to accept the placement.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			// Recycled and cleared here so that onDestroy skips a second recycle.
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

		// One editor per selection event; only the branch that matches parent writes a key and
		// commits it.
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (parent == colorSpinner) {
			// The label text is passed, not the position, keyed by this widget's id.
			ConfigHelper.saveColorPref(this, mAppWidgetId, colorList[pos]);
			// Positions 0 to 6 map in order to the seven on-color icons; any higher position
			// leaves the preview icon as it was.
			if (pos == 0) {
				// Green
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_green));
			} else if (pos == 1) {
				// Sea Green
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_seagreen));
			} else if (pos == 2) {
				// Blue
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_blue));
			} else if (pos == 3) {
				// Purple
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_purple));
			} else if (pos == 4) {
				// Pink
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_pink));
			} else if (pos == 5) {
				// Red
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_red));
			} else if (pos == 6) {
				// Yellow
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_yellow));
			}
			prefs.putInt("SelectionLastColor", pos);
			prefs.commit();
		} else if (parent == bgSpinner) {
			ConfigHelper.saveBackgroundPref(this, mAppWidgetId, pos);
			// bgDrawables is still open at this point because it is only recycled when the
			// activity closes. Both preview halves get the background at the same index.
			previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));
			previewBgOff.setBackgroundDrawable(bgDrawables.getDrawable(pos));
			prefs.putInt("SelectionLastBg", pos);
			prefs.commit();
		} else if (parent == color2Spinner) {
			ConfigHelper.saveColor2Pref(this, mAppWidgetId, color2List[pos]);
			// Only positions 0 and 1 are handled, and each switches the off icon and both preview
			// texts together to white or black.
			if (pos == 0) {
				// White
				previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.wifi_white));
				previewText.setTextColor(getResources().getColor(R.color.white));
				previewTextOff.setTextColor(getResources().getColor(R.color.white));
			} else if (pos == 1) {
				// Black
				previewIconOff.setImageDrawable(getResources().getDrawable(R.drawable.wifi_black));
				previewText.setTextColor(getResources().getColor(R.color.black));
				previewTextOff.setTextColor(getResources().getColor(R.color.black));
			}
			prefs.putInt("SelectionLastColor2", pos);
			prefs.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.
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
