/*
 * Opens Dashboard_000 in Robolectric and checks its list: four items and the bar title. A tap on
 * an item must start the activity class named at that index of activity_000_classes, and taps at
 * index 4 or at NO_POSITION must start nothing. A second test checks that an AspectRatioImageView
 * whose ratioTarget is not one of its ancestors keeps the width it was measured to.
 */
package com.ixmevan.suararingthonmebayilucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void itemTapStartsTheScreenAtItsIndexAndPastTheEndDoesNothing() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The list must be laid out first. findViewHolderForAdapterPosition gives null for a
        // position that has no bound view.
        Audio473186Test.layout(list);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Suara Ringthon", dashboard.getSupportActionBar().getTitle().toString());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes)[2], started.getComponent().getClassName());

        // Position 4 is one past the last of the four items.
        dashboard.onItemClick(null, 4, 4, null);
        dashboard.onItemClick(null, RecyclerView.NO_POSITION, RecyclerView.NO_ID, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void anItemImageWhoseRatioTargetIsNoAncestorKeepsItsSize() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The image is added straight under the content view, so the view named by ratioTarget,
        // item_root, is not among its ancestors.
        AspectRatioImageView image = new AspectRatioImageView(dashboard, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioTarget, "@id/item_root").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) dashboard.findViewById(android.R.id.content)).addView(image);
        // With exact specs of 300 by 200 and a width ratio of 0.5, the asserted width stays 300,
        // so the ratio is not applied.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(300, image.getMeasuredWidth());
    }
}
