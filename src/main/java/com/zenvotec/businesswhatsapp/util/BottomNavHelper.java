/*
 * Two one-call settings for the bottom navigation bar, each applied only to the view passed in.
 */
package com.zenvotec.businesswhatsapp.util;

import android.content.Context;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Bottom navigation set-up for MainActivity: every item keeps its label and its place.
 */
public class BottomNavHelper {

    /**
     * Shows the label of every item, not only of the selected one.
     */
    public static void setupNavigation(Context context, BottomNavigationView navigation) {
        navigation.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
    }

    /**
     * Keeps the items from shifting sideways when one is selected.
     */
    public static void styleNavigation(BottomNavigationView navigation) {
        navigation.setItemHorizontalTranslationEnabled(false);
    }
}
