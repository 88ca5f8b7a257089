/*
 * Checks how AspectRatioImageView measures itself against a 600x400 drawable under each fitStyle
 * and under a ratio parent. It also checks that AndromoPreferencesFragment attaches to a plain
 * AppCompatActivity with an empty list.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * Builds the view from attributes rather than setters. A widthRatio also points ratioParentId
     * at the content view, so the ratio test can supply that parent.
     */
    private static AspectRatioImageView view(String fitStyle, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitStyle, fitStyle);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParentId, "@android:id/content");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        ShapeDrawable image = new ShapeDrawable();
        // A 600x400 drawable gives a 3:2 ratio, which the measurement tests below scale.
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        return view;
    }

    private static int exactly(int size) {
        // EXACTLY specs fix the offered size, so any difference in the result comes from the
        // view's own fitting.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        AspectRatioImageView width = view("width", null);
        // "width" keeps the 300 width and derives the height as 300 * 400 / 600 = 200, ignoring
        // the 1000 offered.
        width.measure(exactly(300), exactly(1000));
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null);
        // "height" keeps the 200 height and derives the width as 200 * 600 / 400 = 300.
        height.measure(exactly(1000), exactly(200));
        assertEquals(300, height.getMeasuredWidth());

        AspectRatioImageView both = view("width|height", null);
        // Both flags fit the image inside 300x100. The height limits it, so the width is 100 * 600
        // / 400 = 150.
        both.measure(exactly(300), exactly(100));
        assertEquals(150, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsRatioParent() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The parent is 400 wide and the ratio is 0.5, so the width is capped at 200 and the
        // height is 200 * 400 / 600 = 133.3, truncated to 133.
        AspectRatioImageView view = view("width|height", "0.5");
        parent.addView(view);
        view.measure(exactly(1000), exactly(1000));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(133, view.getMeasuredHeight());
    }

    @Test
    public void preferencesFragmentAttachesWithAnEmptyList() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getListView();
        assertNotNull(list);
        // A missing preference screen counts as zero preferences.
        assertEquals(0, fragment.getPreferenceScreen() == null ? 0 : fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
    }
}
