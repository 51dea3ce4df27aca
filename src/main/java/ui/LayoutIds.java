/*
 * Holds two mutable static ints that other code reads by name.
 */
package ui;

public abstract class LayoutIds {
    public static int activityMain = 2131558428;
    public static int dialogPurchase = 2131558445;

}
