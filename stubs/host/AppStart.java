package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galvanix.servotrainer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import minipro.ServoBoard;

/**
 * The start: the Android host's part only, under Robolectric. It switches the Mini Pro stand-in on,
 * starts the app's launcher activity and writes a picture of its first screen to
 * target/first-screen.png. Run it with:
 * mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServoBoard board = new ServoBoard();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("ServoTrainer started: \"" + activity.getTitle() + "\", picture in target/first-screen.png");
        board.close();
    }
}
