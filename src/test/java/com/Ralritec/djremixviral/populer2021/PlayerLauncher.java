package com.Ralritec.djremixviral.populer2021;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player screen in its host and prints the titles that it lists. Run it with
 * mvn -q test -Dtest=PlayerLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    @Test
    public void start() {
        Audioplayer_1610590293_3315eb40c0 activity =
                Robolectric.buildActivity(Audioplayer_1610590293_3315eb40c0.class).setup().get();
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        RecyclerView tracks = (RecyclerView) content.getChildAt(0);
        for (int i = 0; i < tracks.getChildCount(); i++)
            System.out.println(((TextView) tracks.getChildAt(i)).getText());
    }
}
