/*
 * Configuration screen shown when a brightness widget is placed: the user picks a dot color, an
 * icon color, a background and three brightness levels, and sees a live preview. Each spinner
 * change is written at once through ConfigHelper under the widget id, and is also kept in the
 * default preferences as the starting choice for the next widget. The three seek bars are chained
 * so low never exceeds medium and medium never exceeds high, and the levels are saved under the
 * widget id whenever a drag ends. The static load and save methods keep these levels in their own
 * preferences file, where BrightWidget reads them when drawing. OK draws the widget once and
 * returns its id; any other exit leaves the canceled result set at start.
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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class BrightConfigure extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {

	/**
	 * Preferences file holding only the brightness levels; each key is a prefix plus the widget
	 * id, so widget 7 stores its low level as brightprefix_7.
	 */
	private static final String PREFS_NAME = "com.solvotec.cleanwidgets.BrightConfigure";
	private static final String PREFIX_LOW = "brightprefix_";
	private static final String PREFIX_MED = "brightprefix2_";
	private static final String PREFIX_HIGH = "brightprefix3_";
	/**
	 * Id of the widget being configured, read from the launching intent; every per-widget key
	 * written here is built from it.
	 */
	private int mAppWidgetId;

	Button okBtn, cancelBtn;
	Spinner colorSpinner, color2Spinner, bgSpinner;
	String[] colorList, bgList, color2List;
	/**
	 * Background drawables in the same order as bgList, so one background spinner position indexes
	 * both; recycled on the way out.
	 */
	TypedArray bgDrawables;
	TextView lowPct, medPct, highPct;
	SeekBar lowSeek, medSeek, highSeek;
	RelativeLayout previewBg;
	ImageView previewIcon, previewWall, previewDot1, previewDot2, previewDot3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brightconfig);
		colorList = getResources().getStringArray(R.array.array_widgetcolors);
		color2List = getResources().getStringArray(R.array.array_widgetcolors2);
		bgList = getResources().getStringArray(R.array.array_widgetbgs);
		bgDrawables = getResources().obtainTypedArray(
				R.array.array_widgetbg_drawables);
		// Set before anything else so that leaving by Back or by an early finish reports cancel,
		// and the host does not keep the widget.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// INVALID_APPWIDGET_ID is also the value left in the field when the intent carries no
		// extras, so both cases end here.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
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
		lowPct = (TextView) findViewById(R.id.lowText);
		medPct = (TextView) findViewById(R.id.medText);
		highPct = (TextView) findViewById(R.id.highText);
		lowSeek = (SeekBar) findViewById(R.id.lowBright);
		medSeek = (SeekBar) findViewById(R.id.medBright);
		highSeek = (SeekBar) findViewById(R.id.highBright);
		lowSeek.setOnSeekBarChangeListener(this);
		medSeek.setOnSeekBarChangeListener(this);
		highSeek.setOnSeekBarChangeListener(this);
		previewBg = (RelativeLayout) findViewById(R.id.widgetPreviewBg);
		previewIcon = (ImageView) findViewById(R.id.widgetPreviewIcon);
		previewWall = (ImageView) findViewById(R.id.widgetPreviewWallpaper);
		previewDot1 = (ImageView) findViewById(R.id.widgetPreviewDot1);
		previewDot2 = (ImageView) findViewById(R.id.widgetPreviewDot2);
		previewDot3 = (ImageView) findViewById(R.id.widgetPreviewDot3);

		WallpaperManager wpm = WallpaperManager.getInstance(this);
		// A null WallpaperInfo means a static wallpaper, whose image can be shown behind the
		// preview; with a live wallpaper the preview image is left as it is.
		if (wpm.getWallpaperInfo() == null) {
			Drawable currWall = wpm.peekDrawable();
			if (currWall != null)
				previewWall.setImageDrawable(currWall); // check for live
														// wallpaper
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
		// Restores the last choices made for any widget; a selection fires onItemSelected, which
		// also saves those choices for this new widget and draws the preview.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		colorSpinner.setSelection(prefs.getInt("SelectionLastColor", 0));
		bgSpinner.setSelection(prefs.getInt("SelectionLastBg", 0));
		color2Spinner.setSelection(prefs.getInt("SelectionLastColor2", 0));
	}

	public void onClick(View v) {
		// OK draws the widget now through the same routine the provider uses, then returns the id
		// with RESULT_OK, which the host needs before it keeps the widget.
		if (v == okBtn) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			BrightWidget.updateAppWidget(BrightConfigure.this, appWidgetManager,
					mAppWidgetId);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);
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

	// brightness level save and load
	static void saveBrightLow(Context context, int appWidgetId, int newVal) {
		// commit writes synchronously, so a widget drawn right after reads the new value; the
		// medium and high savers follow the same pattern.
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, 0).edit();
		prefs.putInt(PREFIX_LOW + appWidgetId, newVal);
		prefs.commit();
	}

	static void saveBrightMed(Context context, int appWidgetId, int newVal) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, 0).edit();
		prefs.putInt(PREFIX_MED + appWidgetId, newVal);
		prefs.commit();
	}

	static void saveBrightHigh(Context context, int appWidgetId, int newVal) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, 0).edit();
		prefs.putInt(PREFIX_HIGH + appWidgetId, newVal);
		prefs.commit();
	}

	static int loadBrightLow(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// Defaults used before any level is saved: low 65, medium 140, high 255, all on the 0 to
		// 255 scale the percent labels divide by.
		return prefs.getInt(PREFIX_LOW + appWidgetId, 65);
	}

	static int loadBrightMed(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		return prefs.getInt(PREFIX_MED + appWidgetId, 140);
	}

	static int loadBrightHigh(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		return prefs.getInt(PREFIX_HIGH + appWidgetId, 255);
	}

	// brightness slider listeners
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The secondary progress of the low and medium bars acts as their ceiling: a value above
		// it is pulled back, and that setProgress calls this method again with the clamped value,
		// which then shows the percent.
		if (seekBar == lowSeek) {
			if (lowSeek.getProgress() > lowSeek.getSecondaryProgress()) {
				lowSeek.setProgress(lowSeek.getSecondaryProgress());
			} else
				lowPct.setText(""
						+ (int) Math.round((((double) progress / 255) * 100))
						+ "%");
		} else if (seekBar == medSeek) {
			if (medSeek.getProgress() > medSeek.getSecondaryProgress()) {
				medSeek.setProgress(medSeek.getSecondaryProgress());
			} else
				medPct.setText(""
						+ (int) Math.round((((double) progress / 255) * 100))
						+ "%");
			// Medium's value becomes low's ceiling, so lowering medium pulls low down with it.
			lowSeek.setSecondaryProgress(medSeek.getProgress());
			if (lowSeek.getProgress() > lowSeek.getSecondaryProgress()) {
				lowSeek.setProgress(lowSeek.getSecondaryProgress());
			}
		} else if (seekBar == highSeek) {
			// Moving high re-caps the chain top down: medium first, then low against medium's
			// possibly reduced value. Example: high dropped to 100 with medium 140 and low 120
			// leaves medium 100, then low 100.
			medSeek.setSecondaryProgress(highSeek.getProgress());
			if (medSeek.getProgress() > medSeek.getSecondaryProgress()) {
				medSeek.setProgress(medSeek.getSecondaryProgress());
			}
			lowSeek.setSecondaryProgress(medSeek.getProgress());
			if (lowSeek.getProgress() > lowSeek.getSecondaryProgress()) {
				lowSeek.setProgress(lowSeek.getSecondaryProgress());
			}
			// Percent is progress out of 255, rounded: 128 gives 50.2 and shows 50%, 255 shows
			// 100%.
			highPct.setText(""
					+ (int) Math.round((((double) progress / 255) * 100))
					+ "%");
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Any finished drag saves all three levels, since moving one bar may have clamped the others.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		saveBrightLow(BrightConfigure.this, mAppWidgetId, lowSeek.getProgress());
		saveBrightMed(BrightConfigure.this, mAppWidgetId, medSeek.getProgress());
		saveBrightHigh(BrightConfigure.this, mAppWidgetId,
				highSeek.getProgress());
	}

	// spinner values
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Each choice is saved twice: per widget through ConfigHelper for the widget to draw, and
		// as the last position in the default preferences for the next configuration.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		if (parent == colorSpinner) {
			ConfigHelper
					.saveColorPref(BrightConfigure.this, mAppWidgetId, colorList[pos]);
			// The preview matches the widget only while array_widgetcolors lists Green, Sea Green,
			// Blue, Purple, Pink, Red, Yellow in this order, since the widget matches the saved
			// name; a position past 6 leaves the dots unchanged.
			if (pos == 0) {
				previewDot1.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_green));
				previewDot2.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_green));
			} else if (pos == 1) {
				previewDot1.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_seagreen));
				previewDot2.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_seagreen));
			} else if (pos == 2) {
				previewDot1.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_blue));
				previewDot2.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_blue));
			} else if (pos == 3) {
				previewDot1.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_purple));
				previewDot2.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_purple));
			} else if (pos == 4) {
				previewDot1.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_pink));
				previewDot2.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_pink));
			} else if (pos == 5) {
				previewDot1.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_red));
				previewDot2.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_red));
			} else if (pos == 6) {
				previewDot1.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_yellow));
				previewDot2.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_yellow));
			}

			prefsEdit.putInt("SelectionLastColor", pos);
			prefsEdit.commit();
		} else if (parent == bgSpinner) {
			ConfigHelper.saveBackgroundPref(BrightConfigure.this,
					mAppWidgetId, pos);

			// Uses the drawable at the same position as the saved background index, so preview and
			// widget draw from one list.
			previewBg.setBackgroundDrawable(bgDrawables.getDrawable(pos));

			prefsEdit.putInt("SelectionLastBg", pos);
			prefsEdit.commit();
		} else if (parent == color2Spinner) {
			ConfigHelper.saveColor2Pref(BrightConfigure.this, mAppWidgetId,
					color2List[pos]);
			// Only positions 0 (white) and 1 (black) change the preview; the third preview dot
			// follows the icon color rather than the accent color.
			if (pos == 0) {
				previewIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_white));
				previewDot3.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_white));
			} else if (pos == 1) {
				previewIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_black));
				previewDot3.setImageDrawable(getResources().getDrawable(
						R.drawable.brightness_dot_black));
			}

			prefsEdit.putInt("SelectionLastColor2", pos);
			prefsEdit.commit();
		}
	}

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
