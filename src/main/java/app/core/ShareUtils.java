/*
 * Reads the hotspot state through a hidden WifiManager method and renders text as a
 * black-and-white QR code bitmap. The bitmap is shown in a dialog, and an encoding failure is
 * logged instead of shown.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanvonia.vpn.client.App;

/**
 * Helpers of the share screen: the hotspot state and the QR code of a share link.
 */
public final class ShareUtils {
    /** WifiManager.isWifiApEnabled is hidden, so it is called by reflection; a failure counts as off. */
    public static boolean isHotspotActive(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The boxed result is unboxed. Any exception, such as a missing method or a refused
            // call, ends in the catch and reads as off.
            return (Boolean) wifi.getClass().getMethod("isWifiApEnabled").invoke(wifi);
        } catch (Exception e) {
            return false;
        }
    }

    /** Shows text as a QR code in a dialog. */
    public static void showQrCode(Context context, String text) {
        // The matrix is requested at the same 600 pixels as the bitmap, so matrix.get(x, y) maps
        // straight onto pixel (x, y). That makes 360,000 setPixel calls.
        int size = 600;
        // RGB_565 is enough because only black and white are drawn.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            App.logKillSwitch("QR code not made: " + e);
            // No dialog is shown when encoding fails.
            return;
        }
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        // The OK button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context).setView(image).setPositiveButton("OK", null).show();
    }
}
