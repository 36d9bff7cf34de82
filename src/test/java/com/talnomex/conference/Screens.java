package com.talnomex.conference;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;

import org.robolectric.shadows.ShadowToast;

/**
 * What a user sees and does on a screen: texts on it, typing, taps and action-bar items.
 */
public class Screens {

	/** Whether a shown view of the tree holds the text. */
	public static boolean shows(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Chooses an action-bar item, as ActionBarSherlock hands it to the screen. */
	public static MenuItem item(int id) {
		return new ActionMenuItem(null, 0, id, 0, 0, "");
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
