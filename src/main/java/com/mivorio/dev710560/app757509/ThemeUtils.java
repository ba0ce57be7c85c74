package com.mivorio.dev710560.app757509;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups of the audio screens: the style a theme attribute names, a context themed with
 * it, and the colours the controls take from the toolbar theme.
 */
public final class ThemeUtils
{
	/**
	 * The resource id that the theme attribute attr holds (such as the style of toolbar_theme), or
	 * 0 when it does not resolve.
	 */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}

	/**
	 * A context whose theme is the context's own with the style themeResId applied over it.
	 */
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of a themed context: on the toolbar theme, the colour that reads on
	 * the toolbar background.
	 */
	public static int getPrimaryColor(Context themedContext)
	{
		return resolveColor(themedContext, android.R.attr.textColorPrimary);
	}

	/**
	 * The dimmer shade of color for controls that are off: its RGB with the alpha of the themed
	 * context's secondary text colour, so the theme's primary text colour gives its secondary one.
	 */
	public static int getInactiveColor(Context themedContext, int color)
	{
		int secondary = resolveColor(themedContext, android.R.attr.textColorSecondary);
		return (secondary & 0xff000000) | (color & 0x00ffffff);
	}

	/**
	 * The colour that the theme attribute attr holds in the context's theme (the default colour of
	 * a colour list), or 0 when it does not resolve.
	 */
	public static int resolveColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
