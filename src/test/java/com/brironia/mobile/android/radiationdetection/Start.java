/*
 * Scripted run of the whole app under Robolectric with native graphics, meant for looking at
 * rather than asserting. It starts the app, pairs a RadEye that holds one stored spectrum through
 * the Pair screen, lets looper time pass for readings, prints the home screen's texts and renders
 * each of the four tabs to a PNG file.
 */
package com.brironia.mobile.android.radiationdetection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brironia.mobile.android.radiationdetection.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import radeye.RadEye;
import radeye.StoredSpectrum;

/**
 * Runs the app hosted by Robolectric: pairs a RadEye stand-in from the Pair screen,
 * lets readings arrive, prints the home screen and saves the four tabs under target/screens/.
 * Run it with: mvn -B test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws IOException {
        MainActivity app = AppHost.start().get();
        View screen = app.findViewById(R.id.fragment_container);
        RadEye radEye = new RadEye("RadEye SPRD-GN 30812", "00:11:22:33:44:02");
        // One stored spectrum spanning two hours ago to one hour ago, so the Spectra tab has an
        // entry to show.
        radEye.spectra.spectra.add(new StoredSpectrum(1, LocalDateTime.now().minusHours(2), LocalDateTime.now().minusHours(1)));
        AppHost.click(screen, app.getString(R.string.pair));
        // The device comes into range after the Pair screen opens; the 1.5 s that follow give the
        // screen time to list it by name before it is clicked.
        radEye.comeIntoRange();
        AppHost.idleFor(1500);
        AppHost.click(screen, radEye.name);
        // Ten seconds of looper time for the connection and the first readings.
        AppHost.idleFor(10000);

        System.out.println("Home: " + AppHost.texts(app.findViewById(android.R.id.content)));
        File folder = new File("target/screens");
        folder.mkdirs();
        // Drawing the decor view captures the whole window, not just the fragment container.
        View root = app.getWindow().getDecorView();
        String[] tabs = {"home", "eventlog", "spectra", "settings"};
        for (int tab = 0; tab < tabs.length; tab++) {
            // Each tab gets 2 s of looper time before it is drawn; the file name starts with the
            // tab index, e.g. 1-eventlog.png.
            app.setTab(tab);
            AppHost.idleFor(2000);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(folder, tab + "-" + tabs[tab] + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        }
    }
}
