/*
 * Starts a chosen screen under Robolectric, with ServiceHost standing in for the system, and saves
 * what it shows. The class named by the screen property is built, set up and settled. Its window
 * is then measured and laid out at a fixed pixel size. Every visible non-empty text is printed
 * depth-first, and the same view tree is drawn into a bitmap written out as PNG.
 */
package com.mivorio.dev689882.app735469;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the screen named by -Dscreen (default Audio254644) the
 * way the host does, prints the texts it shows and writes target/screen-NAME.png. It draws at
 * xhdpi, the density of the app's images, a 480x800 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen");
        // A value beginning with "$", such as a placeholder like ${screen} passed through
        // literally, is treated like no value, so it is never looked up as a class name.
        if (screen == null || screen.isEmpty() || screen.startsWith("$")) {
            screen = "Audio254644";
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>)
                Class.forName(StartApp.class.getPackage().getName() + "." + screen);
        // The host must exist before setup so the screen's binds find their services; settle then
        // runs started intents and the main looper until workers go quiet.
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        host.settle();

        View root = activity.getWindow().getDecorView();
        // 960x1600 px at xhdpi's 2x density is the 480x800 dp screen; EXACTLY forces that size
        // whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 960, 1600);
        System.out.println("Screen " + screen + " shows:");
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(960, 1600, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or the stream constructor throws.
        File png = new File("target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible prunes its whole subtree, so texts inside hidden containers
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
