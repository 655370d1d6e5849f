/*
 * Renders each app under Robolectric for a look by hand rather than an assertion. Each test builds
 * the activity through its full setup, draws the decor view into a bitmap saved as PNG, then
 * prints every visible text on screen. Native graphics mode is what makes the draw produce real
 * pixels.
 */
package com.velrorex.wearintervaltimer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts one app as its host does, saves a screenshot and prints the texts on screen:
 * mvn -q test -Dtest=AppStart#phone (target/phone.png) or -Dtest=AppStart#watch (target/watch.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void phone() throws Exception {
        show(Robolectric.buildActivity(WearIntervalTimerActivity.class).setup().get(), "target/phone.png");
    }

    @Test
    public void watch() throws Exception {
        show(Robolectric.buildActivity(WearIntervalTimerWearActivity.class).setup().get(), "target/watch.png");
    }

    private static void show(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The sizes come from the layout done during setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // getGlobalVisibleRect is false for views that are hidden or off screen, so texts on pager
        // pages out of view are skipped.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
