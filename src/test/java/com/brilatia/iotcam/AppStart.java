/*
 * One runnable test that boots the app through the splash screen with CameraServer and the cloud
 * server running, and grants the requested permissions. It then prints the visible texts of the
 * portal screen and draws it into a PNG. Native graphics mode makes draw produce real pixels. The
 * camera server is stopped in finally, even when a step fails.
 */
package com.brilatia.iotcam;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.CameraServer;

/**
 * The start command (see README), not part of `mvn test`: runs the app from SplashActivity with the
 * cloud and camera stand-ins, grants the permissions as a user would, and stops on the Portal screen,
 * printing its visible texts and saving a picture of it to target/portal.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The camera server reports the same cloud URL the app is pointed at.
        CameraServer camera = CameraServer.start("STANDIN0012345", serverUri());
        try {
            System.out.println("Cloud stand-in: " + serverUri() + ", camera stand-in on UDP 3479");
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            // All zeros in the result array is PackageManager.PERMISSION_GRANTED for each
            // permission, as in AccountTest.startApp.
            splash.onRequestPermissionsResult(Integer.MAX_VALUE, asked, new int[asked.length]);
            PortalActivity portal = startNext(splash, PortalActivity.class);

            View root = portal.getWindow().getDecorView();
            System.out.println("Portal screen:");
            printTexts(root);
            // Sized to the decor view's laid-out size; Bitmap.createBitmap throws if either is
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/portal.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
            assertNotNull(portal.findViewById(R.id.btn_log_in));
        } finally {
            camera.stop();
        }
    }

    /**
     * Walks the view tree depth first. isShown is false for a view or any hidden ancestor, so
     * hidden subtrees print nothing. An empty EditText prints its hint in brackets, and empty
     * texts are skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (text.isEmpty() && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
