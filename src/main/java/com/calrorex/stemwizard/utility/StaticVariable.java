package com.calrorex.stemwizard.utility;

import android.app.Activity;

/**
 * State handed from one screen to the next.
 */
public class StaticVariable {
    /**
     * The screen left open behind a shared-element transition; the next screen finishes it.
     */
    public static Activity lastActivity;
}
