/*
 * The launch is driven in stages. SplashActivity is built from a launcher intent, and the services
 * it queued are run. The main looper clock then moves in 100 ms steps until a dialog appears,
 * agree is tapped, and the MainActivity that follows is built, after which its own services run
 * too. show gives a view tree a size if it has none, then prints it and draws it.
 */
package com.priralio.tanshu;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.priralio.tanshu.ui.activity.MainActivity;
import com.priralio.tanshu.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host: launches the launcher intent against the stub
 * server, agrees to the agreement dialog and reaches the main screen, printing what each screen
 * shows and saving a PNG of it under target/screens. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.chuangao.airtag", SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        runStartedServices();
        // waitFor alone only runs tasks that are already due. Moving the clock 100 ms on each
        // check lets the splash screen's delayed posts run.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() != null;
        });
        // A further 300 ms of looper time passes before the splash and the dialog are captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog agreement = ShadowDialog.getLatestDialog();
        show("splash", splash.getWindow().getDecorView());
        show("agreement", agreement.getWindow().getDecorView());

        agreement.findViewById(R.id.btn_agree).performClick();
        MainActivity main = startNext(MainActivity.class);
        // MainActivity queues services of its own. They run here, and one second of looper time
        // lets their results reach the screen before the capture.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("main", main.getWindow().getDecorView());
        assertNotNull(main);
    }

    private static void show(String name, View view) throws Exception {
        // A decor view that was never laid out has width 0. It is measured at exactly 1080 px wide
        // and at most 1920 px tall, so content 700 px tall gives a 1080 by 700 bitmap.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        System.out.println("== " + name + " ==\n" + visibleTexts(view));
        // ARGB_8888 keeps alpha, so areas the view does not paint stay transparent. PNG is
        // lossless, so the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getPath());
    }
}
