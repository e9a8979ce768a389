/*
 * Holds two attribute id arrays, one with a single id and one with four ids.
 */
package app.cloud.graphics;

/** Styleable attribute id arrays. */
public abstract class AttrIds {
    public static final int[] singleAttrs = {
            2130969115
    };
    public static final int[] groupAttrs = {
            2130969325,
            2130969332,
            2130969341,
            2130969344
    };
}
