package com.jalvito.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarUtilTest {

	private static int themeFor(String color) {
		ActionBarUtil.analizeColor(Color.parseColor(color));
		return Customization.getThemeType();
	}

	// One colour per branch, alternating so that each call has to change the stored theme.
	@Test
	public void lightOrDarkBar() {
		int light = ActionBarUtil.LIGHT_AB_BACKGROUND;
		int dark = ActionBarUtil.DARK_AB_BACKGROUND;
		assertEquals(dark, themeFor("#32240B"));   // brightness 0.2
		assertEquals(light, themeFor("#FFFF00"));  // bright, hue in the yellow-cyan band
		assertEquals(dark, themeFor("#FF0000"));   // bright, saturated, hue outside the band
		assertEquals(light, themeFor("#D8D8D8"));  // bright grey, saturation 0
		assertEquals(dark, themeFor("#E0B0B8"));   // pale pink, brightness 0.88
		assertEquals(light, themeFor("#FFC0CB"));  // pale pink, brightness 1
	}
}
