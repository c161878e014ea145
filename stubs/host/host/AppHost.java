/*
 * The app's host for the README's start (a stand-in for the handheld): starts the stand-in SQL Server with
 * the shipped schema and seed, lets Robolectric launch the manifest's launcher activity as a phone would,
 * and writes a PNG of the screen it shows (system property "screen", default target/screen.png).
 * Run: mvn test -Dtest=AppHost (see README.md).
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import sqlserver.SqlServerStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        int port = Integer.getInteger("port", 1433);
        SqlServerStandIn server = SqlServerStandIn.start(port, "sa", "yard",
                Paths.get("src/main/sql/schema.sql"), Paths.get("stubs/seed.sql"));
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            String file = System.getProperty("screen", "target/screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(launcher.getSimpleName() + " is showing; its screen is in " + file
                    + "; the stand-in SQL Server listened on 127.0.0.1:" + server.port());
        } finally {
            server.close();
        }
    }
}
