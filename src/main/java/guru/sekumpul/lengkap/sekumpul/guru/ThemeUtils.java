package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours for a screen's controls from its theme and from the toolbar theme the screen's theme names. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme refers to (a theme for toolbar_theme), or 0. */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour (colorPrimary) of a theme given by its id, the toolbar's background; dark grey when unset. */
    static int getThemeColor(Context context, int themeId) {
        TypedArray attrs = context.obtainStyledAttributes(themeId, new int[] {R.attr.colorPrimary});
        int color = attrs.getColor(0, Color.DKGRAY);
        attrs.recycle();
        return color;
    }

    /** The colour an attribute of the context's theme gives, or 0 (transparent) when it gives none. */
    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** Black on a light background, white on a dark one. */
    static int getContrastColor(int background) {
        int brightness = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
        return (brightness >= 128) ? Color.BLACK : Color.WHITE;
    }

    /** A colour halfway between the foreground and the background, for controls that are off. */
    static int getMutedColor(int background, int foreground) {
        return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
