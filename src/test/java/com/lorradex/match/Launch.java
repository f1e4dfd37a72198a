package com.lorradex.match;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

// Starts the app with Robolectric as its Android host (see README): the Activity goes through its
// lifecycle with its frame loop running, the screen is saved to target/screen.png and the title
// is printed. Its name keeps it out of the test run; `mvn -B test -Dtest=Launch` runs it.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // A frame then runs each time the main looper's clock is moved on, not at every idle.
        ShadowChoreographer.setPaused(true);
        ActivityController<MatchActivity> controller = Robolectric.buildActivity(MatchActivity.class).setup();
        MatchActivityTest.runFrames(1000);
        MatchActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + activity.getTitle() + "; screen saved to target/screen.png");
        controller.pause().stop().destroy();
    }
}
