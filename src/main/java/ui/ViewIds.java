/*
 * Holds six mutable static ints that other code reads by name.
 */
package ui;

public abstract class ViewIds {
    public static int container = 2131361946;
    public static int footer = 2131362063;
    public static int progress = 2131362096;
    public static int recycler = 2131362232;
    public static int titleText = 2131361988;
    public static int toolbar = 2131361914;
}
