/*
 * Starts MainActivity from a launcher intent using the shared test helpers and lets the main
 * looper settle. It then prints every visible, non-empty text in the window tree and draws the
 * decor view into a PNG.
 */
package com.albelor.affittieservizi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the stub web service, then MainActivity from the launcher intent; it
 * prints the texts on the screen and saves target/avvio.png. Run with: mvn test -Dtest=Avvio
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio extends Prova {

    @Test
    public void avvia() throws Exception {
        MainActivity main = SchedePubblicheTest.avvio(SchedePubblicheTest.lanciatore()).visible().get();
        // Idles the main looper for 300 ms so results that background tasks post during startup
        // land on screen before it is read.
        lascia(300);
        View schermo = main.getWindow().getDecorView();
        stampa(schermo);
        // The bitmap takes the decor view's size, which comes from the layout pass that visible()
        // triggers; createBitmap rejects a zero width or height.
        Bitmap immagine = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
        schermo.draw(new Canvas(immagine));
        File png = new File("target/avvio.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            immagine.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("schermata salvata in " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: an invisible or gone view ends the walk there, so its whole subtree is
     * skipped. Backspace characters, which tab labels contain, print as spaces.
     */
    static void stampa(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().replace('\b', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) stampa(((ViewGroup) view).getChildAt(i));
        }
    }
}
