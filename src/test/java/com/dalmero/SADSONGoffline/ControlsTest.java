/*
 * Robolectric tests for ColumnGridLayoutManager's span count and for CustomCheckboxPreference's
 * title. layOutGrid hosts a grid that asks for three columns in a plain activity at a fixed
 * 1800-pixel width. The tests compare the span count in landscape and in portrait, and after the
 * grid is detached and reattached or gets a new layout manager. A last test binds the preference
 * to a title view and then to a view that has none.
 */
package com.dalmero.SADSONGoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** A grid 1800 pixels wide, attached before it is laid out */
    private static RecyclerView layOutGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        // Asks for 3 columns; whether that count holds depends on orientation.
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(view, new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the looper runs the layout pass, which gives the view its width.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1800, view.getWidth());
        return view;
    }

    private static int spanCount(RecyclerView view) {
        return ((GridLayoutManager)view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeGridTakesColumnsOfNaturalWidth() {
        RecyclerView view = layOutGrid();
        assertEquals(5, spanCount(view));

        ViewGroup parent = (ViewGroup)view.getParent();
        parent.removeView(view);
        // Detaching and reattaching must not bring back the requested count of 3.
        parent.addView(view);
        assertEquals(5, spanCount(view));

        // A new manager on a grid that is already laid out still gets 5 columns.
        view.setLayoutManager(new ColumnGridLayoutManager(view.getContext(), 3));
        assertEquals(5, spanCount(view));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitGridKeepsItsColumns() {
        // In portrait the same 1800-pixel grid keeps the requested 3 columns.
        assertEquals(3, spanCount(layOutGrid()));
    }

    @Test
    public void checkboxTitleWrapsOntoSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // The inflated layout limits the title to one line until the preference binds it.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        // The view has no title, so this passes only if binding skips the missing title without
        // throwing.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
