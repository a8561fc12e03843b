/*
 * A JUnit class that is also a console entry point. main runs its single test through JUnitCore,
 * and that test builds the dashboard, lays out its list and prints the bar title and every item's
 * title.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as the phone's launcher would (the MAIN/LAUNCHER activity) and
 * prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // The exit status is 0 only when the test passed and 1 otherwise, so a shell script can
        // detect a failure.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        Audio473186Test.layout(list);
        System.out.println("Screen: " + dashboard.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every position below the item count is read after layout. A position with no holder
            // would throw a NullPointerException here.
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("  item " + i + ": " + ((TextView) item.findViewById(R.id.item_title)).getText());
        }
    }
}
