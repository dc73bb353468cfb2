/*
 * Holds three constant arrays of attribute ids used as styleable lookups for a theme, a layout and
 * a view.
 */
package app.styleable;

/**
 * Attribute id arrays for styleables.
 */
public abstract class StyleableIds {

    /**
     * When an array is passed to obtainStyledAttributes, each id's position becomes its TypedArray
     * index, so reordering entries shifts those indices.
     */
    public static final int[] themeAttrs = {16843173, 16843551, 16844359, 2130903083, 2130903302};

    public static final int[] layoutAttrs = {2130903257, 2130903258, 2130903259, 2130903260, 2130903261, 2130903262,
            2130903263};

    public static final int[] viewAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903255, 2130903264,
            2130903265, 2130903266, 2130903589};
}
