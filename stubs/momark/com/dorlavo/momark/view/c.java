/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.view;

import android.content.Context;
import android.view.View;

import com.dorlavo.momark.view.view.AdView;

public class c extends View {
	public c(Context context, AdView adView) {
		super(context);
	}

	public void Code() {
	}
}
