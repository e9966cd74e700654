/*
 * Applies the brightness level passed as the "brightness" extra, both to the system setting and to
 * this window, then after 300 ms broadcasts ACTION_BRIGHTNESS_CHANGED so the widgets redraw, and
 * finishes itself.
 */
package com.solvotec.cleanwidgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

public class BrightnessActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mIntent = getIntent();
		Bundle b = mIntent.getExtras();
		int newBrightness = b.getInt("brightness");

		// set brightness
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, newBrightness);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window wants a fraction from 0 to 1, so 140 becomes 140/255, about 0.55.
		lp.screenBrightness = newBrightness / 255f;
		getWindow().setAttributes(lp);
		killSelf(this);
	}
	
	private void killSelf(final Context context) {
		final Activity activity = this;

		Thread timeout = new Thread() {
			public void run() {
				try {
					sleep(300);
					Intent intent = new Intent(BrightWidget.ACTION_BRIGHTNESS_CHANGED);
					context.sendBroadcast(intent);

				} catch (InterruptedException e) {
				}
				// kill off activity
				activity.finish();
			}
		};

		timeout.start();
	}
}
