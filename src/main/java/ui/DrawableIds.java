/*
 * Holds one mutable static int that other code reads by name.
 */
package ui;

public abstract class DrawableIds {
    public static int splashIcon = 2131230828;
}
