/*
 * Static helpers for talking to the server and keeping pictures: parsing the server's XML answers
 * into row elements, sending a picture as a multipart POST, and a file cache of downloaded
 * pictures under the app's cache directory. The cache methods share one mapping, cacheFile, from a
 * URL or server-relative path to a file: searchImageCache reads through it, downloadToCache fills
 * it, and deleteCacheFile and manageCache empty it. Network and parse failures come back as false
 * or null rather than as exceptions.
 */
package com.lorriza.studyii;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Helper {

    private static final int HTTP_TIMEOUT_MILS = 10000;
    private static final String UPLOAD_URL = "http://appsrvr02.example/upload.cshtml";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long CACHE_MAX_AGE_MILS = 7L * 24 * 60 * 60 * 1000;

    public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

    // Input containing one of ' " \ _ is refused by the input filters.
    public static String str = ".*['\"\\\\_].*";

    // The <row> elements of an answer of the server, in document order; null when there is nothing to parse.
    public static NodeList getXMLNodeList(String xml) {
        if (xml == null)
            return null;
        xml = xml.trim();
        if (xml.length() == 0)
            return null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are kept as nodes instead of being replaced by their text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            // getElementsByTagName finds row elements at any depth under the root, not only direct
            // children. A parse error also yields null, the same as empty input, so callers cannot
            // tell the two apart.
            return doc.getDocumentElement().getElementsByTagName("row");
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean uploadFile(String localPath, String serverFolder, String fileName, boolean b, boolean watermark) {
        // The same upload with a rotation of 0.
        return uploadFile(localPath, serverFolder, fileName, b, 0, watermark);
    }

    // Sends the picture to the server, which stores it as serverFolder + fileName (rotated, with a watermark when asked).
    public static boolean uploadFile(String localPath, String serverFolder, String fileName, boolean b, int rotateAngle, boolean watermark) {
        // The boundary must not occur inside the body; a timestamp makes a clash with the picture
        // bytes unlikely.
        String boundary = "----studyii" + System.currentTimeMillis();
        String lineEnd = "\r\n";

        try {
            URL url = new URL(UPLOAD_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT_MILS);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream os = conn.getOutputStream();
            writeField(os, boundary, "dir", serverFolder);
            writeField(os, boundary, "fname", fileName);
            writeField(os, boundary, "rotate", "" + rotateAngle);
            writeField(os, boundary, "watermark", watermark ? "1" : "0");

            // The file part follows the four text fields; its headers end with an empty line, and
            // the raw bytes come after it.
            os.write(("--" + boundary + lineEnd).getBytes("UTF-8"));
            os.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + lineEnd).getBytes("UTF-8"));
            os.write(("Content-Type: application/octet-stream" + lineEnd + lineEnd).getBytes("UTF-8"));
            FileInputStream fis = new FileInputStream(localPath);
            imageCopy(fis, os);
            fis.close();
            // The closing boundary carries a trailing "--" to mark the end of the multipart body.
            os.write((lineEnd + "--" + boundary + "--" + lineEnd).getBytes("UTF-8"));
            os.flush();
            os.close();

            boolean result = false;
            // Success needs both HTTP 200 and a body starting with "ok"; any other status, any
            // other body or any exception gives false.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String body = "";
                String line;
                while ((line = in.readLine()) != null) {
                    body += line + "\n";
                }
                in.close();
                result = body.startsWith("ok");
            }
            conn.disconnect();
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each text part is the boundary line, a Content-Disposition header naming the field, an empty
     * line, and then the value followed by CRLF.
     */
    private static void writeField(OutputStream os, String boundary, String name, String value) throws IOException {
        os.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        os.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
        os.write((value + "\r\n").getBytes("UTF-8"));
    }

    /**
     * Copies in 8 KB chunks until the end of the stream. Neither stream is closed here; the caller
     * closes both.
     */
    public static void imageCopy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Builds n capital letters from A to Z; nextInt(26) returning 2 adds 'C'. An n of 0 or less
     * gives an empty string.
     */
    public static String RandomStringZGenerator(int n) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append((char) ('A' + random.nextInt(26)));
        }
        return sb.toString();
    }

    public static String GetTime() {
        // The current time as 24-hour hours and minutes in the device's default time zone, e.g.
        // 14:05.
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    // ---- picture cache: <cache dir>/<path of the URL without the host>, e.g. images/<iid>/<sid>/small/<file>

    private static File cacheFile(Context ctx, String url) {
        // Only the URL's path is kept, so neither the host nor a query string affects the file
        // name. A string that is not a full URL keeps its value unchanged, because the parse
        // fails. For example, a URL whose path is /images/3/7/small/a.jpg maps to
        // images/3/7/small/a.jpg under the cache directory.
        String path = url;
        try {
            path = new URL(url).getPath();
        } catch (Exception e) {
        }
        if (path.startsWith("/"))
            path = path.substring(1);
        return new File(ctx.getCacheDir(), path);
    }

    public static boolean getCacheImageFileName(String url, Context ctx, String[] outPath) {
        File file = cacheFile(ctx, url);
        // An empty file counts as missing. outPath[0] is set only on a hit.
        if (file.exists() && file.length() > 0) {
            outPath[0] = file.getAbsolutePath();
            return true;
        }
        return false;
    }

    public static boolean downloadToCache(String url, Context ctx, String[] outPath) {
        File file = cacheFile(ctx, url);
        // outPath[0] is filled before the download, so it holds the target path even when the
        // method returns false.
        outPath[0] = file.getAbsolutePath();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT_MILS);
            conn.setUseCaches(false);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return false;
            }
            file.getParentFile().mkdirs();
            // The bytes go to a .part file first and are renamed only after a full copy, so a
            // broken download never appears under the name that getCacheImageFileName checks.
            File temp = new File(file.getAbsolutePath() + ".part");
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(temp);
            imageCopy(in, out);
            out.flush();
            out.close();
            in.close();
            conn.disconnect();
            return temp.renameTo(file);
        } catch (Exception e) {
            return false;
        }
    }

    public static Bitmap searchImageCache(String url, Context ctx) {
        String[] path = new String[1];
        if (!getCacheImageFileName(url, ctx, path)) {
            if (!downloadToCache(url, ctx, path))
                return null;
        }
        // decodeFile returns null when the bytes are not a picture it can decode.
        return BitmapFactory.decodeFile(path[0]);
    }

    public static void deleteCacheFile(Context ctx, String serverRelativePath) {
        // A server-relative path has no scheme, so the URL parse in cacheFile fails and the path
        // is used unchanged. It lands on the same file that a full URL with that path would.
        File file = cacheFile(ctx, serverRelativePath);
        if (file.exists())
            file.delete();
    }

    // Removes cached pictures older than a week.
    public static void manageCache(Context ctx) {
        deleteOld(new File(ctx.getCacheDir(), "images"), System.currentTimeMillis() - CACHE_MAX_AGE_MILS);
    }

    /**
     * Walks the tree depth first and deletes only files last modified before the cutoff;
     * directories stay, even when left empty. A missing directory makes listFiles return null,
     * which ends that branch.
     */
    private static void deleteOld(File dir, long before) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                deleteOld(f, before);
            else if (f.lastModified() < before)
                f.delete();
        }
    }
}
