package com.tellaren.rndradio.common.utilities;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringUtilities {

    /**
     * Upper-cases the first character and keeps the rest as given.
     */
    public static String capitalizeString(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Uses the default locale, so under Turkish a leading "i" becomes "İ".
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Drops the bracketed parts of a title, such as "(Official Video)" or "[HD]", and collapses
     * the spaces left behind. A null title gives "".
     */
    public static String cleanSongTitle(String title) {
        if (title == null) {
            return "";
        }
        // Brackets do not nest: in "a (b (c) d) e" the first match ends at the first ")", so the
        // result is "a d) e". "Song (Live) [HD] x" gives "Song x".
        return title.replaceAll("\\([^)]*\\)|\\[[^\\]]*\\]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * GZIP of the UTF-8 bytes of the text: the format of every compressed body exchanged with the
     * backend (always sent Base64-encoded by the callers).
     */
    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
        gzipOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
        // close() must come before toByteArray(): it flushes the last block and writes the GZIP
        // trailer, and without these the bytes cannot be decompressed.
        gzipOutputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Inverse of compress. Returns null when the bytes are not valid GZIP data.
     */
    public static String decompress(byte[] compressed) {
        try {
            // The constructor reads the GZIP header, so an empty array also ends in IOException
            // and returns null.
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressed));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = gzipInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            gzipInputStream.close();
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // The one-argument call is deprecated from API 24; FROM_HTML_MODE_LEGACY keeps the block
        // spacing that call used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * MD5 of the UTF-8 bytes, as 32 lowercase hex characters.
     */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero and prints a negative byte as unsigned: 10 gives
                // "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * "0a1B" gives {0x0a, 0x1b}; the string must have an even length.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // With an odd length the last character is dropped: "abc" gives {0xab}. "ff" parses to
            // 255 and is stored as the byte -1. A non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
