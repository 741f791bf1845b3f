/*
 * The README's start command: runs the app in Robolectric, its host here, as a person starting it
 * would. It starts the API, DNS and Play Store stand-ins, points the settings the app reads at
 * them, starts the launcher activity the manifest names, waits until its window settles and saves
 * what the screen shows to target/start.png. It does the host's part only: no clicks, no login.
 * Real pixels need Robolectric's native graphics, which exist for Linux x86_64 and macOS only;
 * elsewhere (Linux on Arm) it prints what the screen shows instead: the activity, its dialogs and
 * sheets, and their texts.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.testing.Host;
import com.lanvonia.vpn.client.Api.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runners.model.InitializationError;

@RunWith(StartApp.Runner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {
    public static final boolean PICTURES = System.getProperty("os.name").startsWith("Mac")
            || System.getProperty("os.arch").matches("amd64|x86_64");

    /** Robolectric with native graphics where they exist (robolectric.graphicsMode decides otherwise). */
    public static class Runner extends RobolectricTestRunner {
        static {
            if (System.getProperty("robolectric.graphicsMode") == null) System.setProperty("robolectric.graphicsMode", PICTURES ? "NATIVE" : "LEGACY");
        }

        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }
    }

    @Test
    public void start() throws Exception {
        // The stand-ins, and the settings the app reads pointed at them.
        DnsServer dns = new DnsServer(DnsServer.load(DnsServer.DATA), 0, 0);
        StandIns.dns.add(dns);
        StandIns.useDns(dns, dns, dns, dns);
        StandIns.startApi();
        StandIns.startPlayStore();
        System.out.println("API stand-in at " + StandIns.api.url() + ", DNS stand-in at " + dns.address());
        Application app = Host.bindServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        // The screen has settled once a dialog or sheet shows or the activity hands over.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null || activity.isFinishing());
        Host.idleUntil(() -> false, 500);
        File out = new File("target/start.png");
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            save(activity, out);
            System.out.println("Screen of " + launcher.getSimpleName() + " saved to " + out.getAbsolutePath());
        } else {
            System.out.println("No native graphics here; the screen shows:\n" + describe(activity));
        }
        StandIns.stopAll();
    }

    /** Draws the activity's window and the dialogs shown over it, as the screen shows them. */
    public static void save(Activity activity, File out) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || owner(dialog.getContext()) != activity) continue;
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Dimming is drawn as one black fill over the whole picture, at the window's
            // dimAmount.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            View view = dialog.getWindow().getDecorView();
            // A window smaller than the screen is centred, as the window manager places a dialog.
            int save = canvas.save();
            // Every dialog is centred. The window's gravity and offsets are ignored, so a sheet
            // that a device shows at the bottom of the screen appears in the middle of the
            // picture.
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restoreToCount(save);
        }
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** The activity, then each dialog or sheet shown over it, with the texts they show. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        texts(activity.getWindow().getDecorView(), text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || owner(dialog.getContext()) != activity) continue;
            text.append("\n  over it, ").append(dialog.getClass().getSimpleName()).append(':');
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    static void texts(View view, StringBuilder text) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    static Context owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context;
    }
}
