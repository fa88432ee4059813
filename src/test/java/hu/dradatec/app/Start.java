package hu.dradatec.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): Robolectric, the app's host here, creates App and MainActivity as the
 * manifest declares them; the login screen, then the dashboard after the demo login, are written to
 * target/start/ as a picture and the texts on screen. Not part of the test run (no *Test name).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class Start extends AppTest {
    @Test public void run() throws IOException {
        start();
        snapshot("1-login");
        click("Kipróbálom teszt fiókkal");
        snapshot("2-dashboard");
    }

    private void snapshot(String name) throws IOException {
        View v = screen();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream os = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        Files.write(new File(dir, name + ".txt").toPath(), shown().getBytes(StandardCharsets.UTF_8));
        System.out.println("start: " + new File(dir, name + ".png").getAbsolutePath() + "\n" + shown());
    }
}
