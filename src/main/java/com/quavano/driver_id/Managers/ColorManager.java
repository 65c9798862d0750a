/*
 * Serves fixed tint colour lists and text style ids to views through a single shared instance.
 * Each tint method reads a colour resource through the given Context and pairs it with
 * checked-state specs. The result is a ColorStateList for icon or button tinting.
 */
package com.quavano.driver_id.Managers;

import android.content.Context;
import android.content.res.ColorStateList;

import com.quavano.driver_id.R;

public class ColorManager {
    /**
     * Created eagerly when the class loads and returned by every getInstance call.
     */
    private static final ColorManager ourInstance = new ColorManager();
    /**
     * Public flag held on the shared instance for other code; no method here reads it.
     */
    public boolean isDarkMode;

    public static ColorManager getInstance() {
        return ourInstance;
    }

    public ColorStateList getWhiteIconTintColour(Context con) {

        // One entry, matching unchecked views. A checked view matches no entry, so ColorStateList
        // uses its default colour, which here comes from that single entry.
        int[][] state = new int[][] {
                new int[] {- android.R.attr.state_checked},
        };

        int[] color = new int[] {
                con.getColor(R.color.colorWhite)
        };

        return new ColorStateList(state, color);
    }

    public ColorStateList getYellowTintColour(Context con) {

        int[][] state = new int[][] {
                new int[] {- android.R.attr.state_checked},
        };

        int[] color = new int[] {
                con.getColor(R.color.colorActive)
        };

        return new ColorStateList(state, color);
    }

    public ColorStateList getRedTintColour(Context con) {

        int[][] state = new int[][] {
                new int[] {- android.R.attr.state_checked},
        };

        int[] color = new int[] {
                con.getColor(R.color.colorSilent)
        };

        return new ColorStateList(state, color);
    }

    public ColorStateList getPurpleTintColour(Context con) {

        int[][] state = new int[][] {
                new int[] {- android.R.attr.state_checked},
        };

        int[] color = new int[] {
                con.getColor(R.color.colorManualMode)
        };

        return new ColorStateList(state, color);
    }

    public ColorStateList getBlueTintColour(Context con) {

        int[][] state = new int[][] {
                new int[] {- android.R.attr.state_checked},
        };

        int[] color = new int[] {
                con.getColor(R.color.colorAutomaticMode)
        };

        return new ColorStateList(state, color);
    }

    public ColorStateList getSelectableIconTintColour(Context con) {

        // Entries are matched in order: checked views get white and unchecked views get the global
        // green.
        int[][] state = new int[][] {
                new int[] {android.R.attr.state_checked},
                new int[] {- android.R.attr.state_checked}
        };

        // Colours line up with the state entries by index, so both arrays must keep the same
        // order.
        int[] color = new int[] {
                con.getColor(R.color.colorWhite),
                con.getColor(R.color.colorGlobalGreen)
        };

        return new ColorStateList(state, color);
    }

    public int getActiveTextModeColour() {
        // Returns a style resource id, not a colour value, so callers must apply it as a text
        // appearance.
        return R.style.ActiveTextMode;
    }

    public int getInactiveTextModeColour() {
        return R.style.InactiveTextMode;
    }

}
