/*
 * Downloads an image over HTTP into a disk cache folder and decodes it into a Bitmap. The cached
 * file is named by hashKeyForDisk, the hex MD5 of the URL, so each URL maps to one file.
 * downloadBitmap reuses that file when present and otherwise fills it through downloadUrlToStream,
 * deleting it if the transfer fails. Decoding goes through ImageResizer using the open file
 * descriptor.
 */
package com.privotec.measuremap.imageutils;

import android.graphics.Bitmap;
import android.os.Build;

import com.privotec.measuremap.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class BitmapDownloader {
    
    final private static String TAG = "Bitmap Downloader";
    
    /**
     * Copy buffer of 8 KiB; the response body is read and written in chunks of at most this size.
     */
    private final static int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * A file already on disk is reused without network access. Returns null if the download fails
     * or the file cannot be opened or decoded.
     */
    public static Bitmap downloadBitmap(String urlstring, String cacheDir) {

        File cacheFolder = new File(cacheDir);
        if (!cacheFolder.exists()) {
            // If the folder cannot be created, opening the output stream below throws, which is
            // caught and leads to a null result.
            cacheFolder.mkdirs();
        }
        Logger.i(TAG, "processBitmap - process for " + urlstring);
        File file = new File(cacheFolder, hashKeyForDisk(urlstring));

        FileOutputStream out = null;
        FileInputStream in = null;
        FileDescriptor fd = null;
        try {
            // download only when the file is not cached on disk yet
            if (!file.exists()) {
                // A failed or broken-off download deletes the file created here, so a later call
                // downloads again instead of reading it as cached.
                out = new FileOutputStream(file);
                if (!downloadUrlToStream(urlstring, out)) {
                    file.delete();
                    return null;
                }
            }
            in = new FileInputStream(file);
            fd = in.getFD();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // fd stays null when any step above threw, so no decode is attempted and null is returned.
        Bitmap bitmap = null;
        if (fd != null) {
            bitmap = ImageResizer.decodeSampledBitmapFromDescriptor(
                    fd, Integer.MAX_VALUE, Integer.MAX_VALUE, null);
        }

        // The descriptor belongs to in, so the stream is closed only after decoding has finished
        // reading through it.
        try {
            if (in != null) in.close();
        } catch (IOException e) {}

        return bitmap;

    }

    /**
     * Returns true only for a 200 response whose whole body was copied; a null or empty URL, any
     * other status or an IOException gives false. On success, closing the buffered wrapper also
     * flushes and closes outputStream.
     */
    private static boolean downloadUrlToStream(String urlString, OutputStream outputStream) {
        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        Logger.d(TAG, "download image - " + urlString);
        
        boolean result = false;

        if (urlString == null || urlString.equals("")) return result;
        
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setAllowUserInteraction(false);
            // Redirects are followed, so a redirect chain ending in a 200 response counts as
            // success.
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return result;
            in = new BufferedInputStream(urlConnection.getInputStream());
            out = new BufferedOutputStream(outputStream);

            byte[] buffer = new byte[IO_BUFFER_SIZE];

            while (true) {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
            Logger.d(TAG, "download image - complete");
            result = true;
            
        } catch (final IOException e) {
            Logger.e(TAG, "Error in downloadBitmap - " + e);
        } finally {
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Logger.e(TAG, "Error closing streams");
            }
        }
        return result;
    }

    /**
     * MD5 gives a 16-byte digest, written as 32 lowercase hex characters and usable as a file
     * name. If MD5 is unavailable, the decimal String.hashCode is used instead, which different
     * URLs can share. getBytes uses the platform default charset, and a null key throws
     * NullPointerException from the fallback.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (Exception e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 gives "ff" instead of "ffffffff". A
            // value below 16, such as 0x0a, gives one digit and is padded to "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
    
    public static void disableConnectionReuseIfNecessary() {
        // Only below API level FROYO does this turn off HTTP keep-alive for the whole process; on
        // later versions it does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
 }
