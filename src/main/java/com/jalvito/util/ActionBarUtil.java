/*
 * Picks light or dark action-bar styling from one stored theme type. analizeColor classifies a
 * background color and stores the type through Customization, and the other methods read that type
 * back to choose a theme, drawable, layout or color. A light bar gets the dark-variant assets and
 * a dark bar gets the light ones. The stored type must be set before setTheme or the getters run.
 */
package com.jalvito.util;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsColorDrawable;
import com.slidingmenu.lib.R;
import com.talnomex.conference.App;

public class ActionBarUtil {
	public final static String footerLight = "#F9F9F9";
	public final static String footerDark = "#B3B3B3";
	public final static int TYPE_SEARCH = 1;
	/**
	 * Starts as the library's default theme and changes only in setTheme; if the stored type
	 * matches neither constant, it keeps its previous value.
	 */
	public static int THEME = R.style.Theme_Sherlock;
	public static final int LIGHT_AB_BACKGROUND = 0;
	public static final int DARK_AB_BACKGROUND = 1;

	/**
	 * Converts the color to HSV and scales hue from degrees to 0..1. The type defaults to dark and
	 * becomes light only for bright colors (value above 0.8) that are yellow-to-cyan in hue or low
	 * in saturation. Pure white (h=0, s=0, b=1) fails the hue test, has s below 0.1, and so is
	 * light; pure blue (h=0.667, s=1) stays dark.
	 */
	public static void analizeColor(int abColor) {
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(abColor), Color.green(abColor), Color.blue(abColor), hsv);
		System.err.println("Color: #" + Integer.toHexString(abColor));
		float h = hsv[0] / 360;
		float s = hsv[1];
		float b = hsv[2];
		System.err.println("h:" + h + " s:" + s + " b:" + b);
		Customization.setThemeType(DARK_AB_BACKGROUND);
		if (b > 0.8) {
			if (h > 0.14 && h < 0.517) {
				Customization.setThemeType(LIGHT_AB_BACKGROUND);
			} else if (s < 0.4) {
				// Moderately saturated colors (s above 0.1 and below 0.4) need a value above 0.9
				// to count as light, while nearly grey ones (s up to 0.1) pass at any value above
				// 0.8.
				if (s > 0.1) {
					if (b > 0.9) {
						Customization.setThemeType(LIGHT_AB_BACKGROUND);
					}
				} else {
					Customization.setThemeType(LIGHT_AB_BACKGROUND);
				}
			}
		}
	}

	public static void setTheme() {
		if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
			THEME = com.talnomex.conferencepef.R.style.Theme_Conf_Light;
		} else if (Customization.getThemeType() == DARK_AB_BACKGROUND) {
			THEME = com.talnomex.conferencepef.R.style.Theme_Conf_Dark;
		}
	}

	public static void setTabTheme(TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			final View v = tabHost.getTabWidget().getChildAt(i);
			if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
				// A light bar takes the dark tab indicator; any other type takes the light one.
				v.setBackgroundResource(com.talnomex.conferencepef.R.drawable.tab_indicator_bar_dark);
			} else {
				v.setBackgroundResource(com.talnomex.conferencepef.R.drawable.tab_indicator_bar_light);
			}
		}
	}

	public static void setEditTextTheme(EditText mEditText, int type) {
		if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
			mEditText.setBackgroundResource(com.talnomex.conferencepef.R.drawable.textfield_bar_dark);
			mEditText.setTextColor(App.getContext().getResources().getColor(com.talnomex.conferencepef.R.color.actiobar_dark_font));
			mEditText.setHintTextColor(Customization.actionBarSearchEditTextHintColor);
		} else {
			mEditText.setBackgroundResource(com.talnomex.conferencepef.R.drawable.textfield_bar_light);
			mEditText.setTextColor(App.getContext().getResources().getColor(com.talnomex.conferencepef.R.color.actiobar_light_font));
			mEditText.setHintTextColor(Customization.actionBarSearchEditTextHintColor);
		}
		// The search icon is added as the left compound drawable only for TYPE_SEARCH, and
		// getSearchIcon makes the same light/dark choice.
		if (type == TYPE_SEARCH) {
			mEditText.setCompoundDrawablesWithIntrinsicBounds(getSearchIcon(), 0, 0, 0);
		}
	}

	public static int getFooterColor() {
		if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
			return Color.parseColor(footerDark);
		} else {
			return Color.parseColor(footerDark);
		}
	}

	public static void initActionBar(ActionBar ab) {
		// Two separate drawables are built from the same stored color, so the alpha set on the
		// stacked one does not also fade the main bar. Color.parseColor throws if the stored
		// string is not a valid color.
		IcsColorDrawable cd = new IcsColorDrawable(Color.parseColor(Customization.getActionbarBackground()));
		ab.setBackgroundDrawable(cd);
		IcsColorDrawable stackBg = new IcsColorDrawable(Color.parseColor(Customization.getActionbarBackground()));
		stackBg.setAlpha(Customization.actionbarStackedBackgroundAlpha);
		ab.setStackedBackgroundDrawable(stackBg);
	}

	public static int getTabBg() {
		if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
			return com.talnomex.conferencepef.R.layout.tabs_bg_dark;
		} else {
			return com.talnomex.conferencepef.R.layout.tabs_bg;
		}
	}

	public static int getHomeLogo() {
		if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
			return com.talnomex.conferencepef.R.drawable.icon_menu_dark;
		} else {
			return com.talnomex.conferencepef.R.drawable.icon_menu_light;
		}
	}

	public static int getSearchIcon() {
		if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
			return com.talnomex.conferencepef.R.drawable.icon_search_dark;
		} else {
			return com.talnomex.conferencepef.R.drawable.icon_search_light;
		}
	}

	public static int getRefreshIcon() {
		if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
			return com.talnomex.conferencepef.R.drawable.icon_refresh_dark;
		} else {
			return com.talnomex.conferencepef.R.drawable.icon_refresh_light;
		}
	}

	public static int getComposeIcon() {
		if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
			return com.talnomex.conferencepef.R.drawable.icon_compose_dark;
		} else {
			return com.talnomex.conferencepef.R.drawable.icon_compose_lighti;
		}
	}

	public static int getXIcon() {
		if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
			return com.talnomex.conferencepef.R.drawable.icon_x_dark;
		} else {
			return com.talnomex.conferencepef.R.drawable.icon_x_light;
		}
	}

}
