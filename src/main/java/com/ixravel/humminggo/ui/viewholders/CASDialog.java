/*
 * Dialog base whose one-argument constructor uses a translucent, full-screen theme with no title
 * bar; the second constructor takes any theme.
 */
package com.ixravel.humminggo.ui.viewholders;

import android.app.Dialog;
import android.content.Context;

public class CASDialog extends Dialog {
	public CASDialog(Context context) {
		super(context,  android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		oncreate();
	}
	
	public CASDialog(Context context, int theme) {
		super(context, theme);
		oncreate();
	}
	
	private void oncreate() {
	}
}
