/*
 * Checks whether the device's Wi-Fi is on the GoPro camera's network and whether the camera is new
 * enough, and reports the result through a Callback that the hosting activity must implement.
 * searchGoPro calls checkGoProConnected, which compares the local IP from WifiManager with the
 * network prefix of the configured GoPro address. On a match, a background thread fetches the
 * camera info URL, reads the reply and posts the result back on the UI thread. Without a match,
 * the callback fires at once on the calling thread, reporting not connected and compatible.
 */
package com.talrilin.stream.videoSDK;

import android.net.wifi.WifiManager;
import android.support.v7.app.AppCompatActivity;

import com.melrator.stream.Common.ApiConfig;
import com.melrator.stream.R;

import timber.log.Timber;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class GoProDetector {
    AppCompatActivity mContext;
    private Callback callback;
    private final static String TAG = "GoProWrapper";
    private final static double MIN_GOPRO_VERSION = 3.0;



    public GoProDetector(AppCompatActivity context) {
        mContext = context;
        // The cast throws ClassCastException if the activity does not implement Callback.
        callback = (Callback) context;
    }

    private void checkGoProConnected()
    {
        final String ip = getLocalIpAddress();
        if (ip != null && ip.startsWith(goProNetworkPrefix())) {
            // GoPro wifi detected; now check version
            new Thread(new Runnable() {
                public void run() {
                    try {
                        final URL url = new URL(mContext.getString(R.string.gopro_info_url, ApiConfig.GOPRO_URL));
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        StringBuilder cameraName = new StringBuilder();
                        try {
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            BufferedReader inr = new BufferedReader(new InputStreamReader(in));
                            String line;
                            // Lines are joined with no separator, so a reply spread over several
                            // lines becomes one string before it is split.
                            while ((line = inr.readLine()) != null) {
                                cameraName.append(line);
                            }
                            inr.close();
                        } finally {
                            urlConnection.disconnect();
                        }
                        Timber.v(cameraName.toString());
                        final boolean isCompatible;
                        // If the reply has fewer than three dot-separated parts, this throws
                        // ArrayIndexOutOfBoundsException before the check below, and the catch
                        // handles it.
                        Timber.v(cameraName.toString().split("\\.")[2]);
                        // A reply containing "HERO4 Session" is compatible. Otherwise the third
                        // dot-separated part must parse to at least 3.0. For example, "a.b.4.0"
                        // splits into a, b, 4, 0, and part 4 gives 4.0, which is compatible.
                        if (cameraName.toString().contains("HERO4 Session") || !(Double.parseDouble(cameraName.toString().split("\\.")[2]) < MIN_GOPRO_VERSION)) {
                            isCompatible = true;
                        } else {
                            isCompatible = false;
                        }
                        // The result is posted to the UI thread because callback implementations
                        // run in the activity.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.isGoProConnected(true, isCompatible);
                            }
                        });
                    } catch (final IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        // An I/O failure or unreadable reply is reported as not connected, with compatible set to
                        // true.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.isGoProConnected(false, true);
                            }
                        });
                    }
                }
            }).start();
        } else {
            // No thread is started here, so the callback runs synchronously on the caller's
            // thread.
            callback.isGoProConnected(false, true);
        }
    }

    private String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService("wifi");
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // On little-endian devices, reversing the bytes moves the first octet into the high byte,
        // so toByteArray yields the octets in address order.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }
        // When Wi-Fi is not connected, the address is 0 and this gives a one-byte array.
        // getByAddress rejects that array, so null is returned.
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();


        String ipAddressString = null;
        try {
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            // address could not be resolved; null is returned
        }

        return ipAddressString;
    }

    // The phone on the camera's Wi-Fi gets an address in the camera's network: the first three
    // parts of the GoPro address setting.
    private static String goProNetworkPrefix() {
        String host = URI.create(ApiConfig.GOPRO_URL).getHost();
        return host.substring(0, host.lastIndexOf('.'));
    }

    /**
     * Applies the same prefix test that checkGoProConnected uses.
     */
    private boolean isLocalIpLikelyGoPro() {
        String ip = getLocalIpAddress();
        return ip != null && ip.startsWith(goProNetworkPrefix());

    }



    /**
     * Returns at once; the result arrives only through Callback.
     */
    public void searchGoPro() {
            checkGoProConnected();
    }

    public interface Callback {
        /**
         * When isConnected is false, isCompatible is always true.
         */
        void isGoProConnected(boolean isConnected, boolean isCompatible);
    }

}
