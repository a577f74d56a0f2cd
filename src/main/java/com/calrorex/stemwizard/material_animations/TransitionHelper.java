package com.calrorex.stemwizard.material_animations;

import android.app.Activity;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared elements for scene transitions that keep the system bars steady.
 */
public class TransitionHelper {

    /**
     * Gives the window's navigation bar background, and the status bar background when asked,
     * each with its transition name, so that the transition leaves them in place. A bar the
     * window does not have is left out.
     */
    @SuppressWarnings("unchecked")
    public static Pair<View, String>[] createSafeTransitionParticipants(Activity activity, boolean includeStatusBar) {
        View decor = activity.getWindow().getDecorView();
        List<Pair<View, String>> participants = new ArrayList<>();
        if (includeStatusBar) {
            addParticipant(participants, decor.findViewById(android.R.id.statusBarBackground));
        }
        addParticipant(participants, decor.findViewById(android.R.id.navigationBarBackground));
        return participants.toArray(new Pair[participants.size()]);
    }

    private static void addParticipant(List<Pair<View, String>> participants, View view) {
        String name = view == null ? null : ViewCompat.getTransitionName(view);
        if (name != null) {
            participants.add(Pair.create(view, name));
        }
    }
}
