package com.soltavan.packethandler;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.soltavan.packethandler.net.NetIOService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start. There is no device here: Robolectric hosts the app, and this does the host's
 * part of starting it as Android would, nothing more: NetIOService created as startService creates
 * it (its network thread runs), its binder handed to bindService, MainActivity launched; the
 * activity's own code does the rest. Then the main looper runs and a picture of the screen is
 * saved to target/screen.png. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static ActivityController<MainActivity> launch(final NetIOService service) {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(application, NetIOService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView connections = activity.get().findViewById(R.id.activity_main_connection_list);
        // The list is attached once the network thread has read the service's connections.
        await(() -> connections.getAdapter() != null);
        return activity;
    }

    /**
     * Runs the main looper until the network and pool threads have done their part.
     */
    static void await(final BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    @Test
    public void start() throws IOException {
        final ActivityController<MainActivity> activity = launch(Robolectric.buildService(NetIOService.class).create().get());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        final View screen = activity.get().getWindow().getDecorView();
        final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
