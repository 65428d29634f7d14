/*
 * Builds TestActivity and checks that its root layout holds 369 children, the 28 drawable tiles
 * plus the 341 text tiles, each an ImageView whose bitmap is 20 by 20 pixels.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellenia.dgkwl.thermometer.activity.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tiles screen: 28 drawables and 341 text tiles, each 20x20. */
public class TestScreenTest extends AppTestBase {

    @Test
    public void opensWithAllTiles() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class,
                new Intent(app, TestActivity.class)).setup().get();
        LinearLayout root = activity.findViewById(R.id.root);
        assertEquals(369, root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++) {
            // The casts also check each tile's kind: a child that is not an ImageView, or a
            // drawable that is not a BitmapDrawable, fails the test with a ClassCastException.
            Bitmap tile = ((BitmapDrawable) ((ImageView) root.getChildAt(i)).getDrawable()).getBitmap();
            assertEquals(20, tile.getWidth());
            assertEquals(20, tile.getHeight());
        }
    }
}
