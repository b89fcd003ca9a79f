/*
 * Publishes picked videos and images to cloud storage and records each publish as a document in a
 * Firestore `packs` collection. `publish` copies one video or unpacks a zip into a fresh cache
 * directory. It then settles title, category and movie-or-series from the arguments, a manifest or
 * file names, uploads the poster and then each video through `uploadFile`, and calls
 * `writeCatalog` last. `uploadFile` downscales large images, then either hands the file to `Drive`
 * when that is connected or runs a chunked resumable upload that asks the server for its received
 * size after each network failure. `publishComingSoon` and `publishDriveLink` build lighter packs
 * with at most one image upload. A shared one-element `done` counter and a `total` let percentages
 * span several uploads, capped at 97 until the catalog step.
 */
package com.melvemex.tv;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class Publish {

    /**
     * Receives a 0–100 percentage and a user-facing message; Publish checks it for null before
     * each of its own reports.
     */
    public interface Progress { void onProgress(int percent, String message); }

    /** Base URL of a cloud host: the `rubeltv.cloud` setting when given (the stand-ins), else the real host. */
    static String host(String real) { return System.getProperty("rubeltv.cloud", real); }

    /** Friendly file name + size for a picked Uri. */
    public static String[] describe(Context ctx, Uri uri) {
        // Defaults are used when the resolver returns no cursor or no row, when a column is absent
        // or null, or when the query throws, so the result always holds two strings, with size
        // "-1" when unknown.
        String name = "video.mp4"; long size = -1;
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int si = c.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0 && c.getString(ni) != null) name = c.getString(ni);
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
            }
        } catch (Exception ignored) { }
        // `publish` parses the size string back to a long and skips copy progress when it is
        // unparsable or not positive.
        return new String[]{name, String.valueOf(size)};
    }

    /** duration / width / height of a local or content video. */
    public static long[] probe(Context ctx, Uri uri) {
        // Each metadata key is parsed in its own try, so a missing or non-numeric value zeroes
        // only that field; failure to open the Uri returns {0, 0, 0}, and the retriever is
        // released in every case.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(ctx, uri);
            long dur = 0, w = 0, h = 0;
            try { dur = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); } catch (Exception ignored) {}
            try { w = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)); } catch (Exception ignored) {}
            try { h = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)); } catch (Exception ignored) {}
            int rot = 0;
            try { rot = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)); } catch (Exception ignored) {}
            // Width and height are swapped for portrait rotations, e.g. a 1920x1080 stream tagged
            // 90 degrees reports {dur, 1080, 1920}.
            if (rot == 90 || rot == 270) { long t = w; w = h; h = t; }
            return new long[]{dur, w, h};
        } catch (Exception e) {
            return new long[]{0, 0, 0};
        } finally { try { r.release(); } catch (Exception ignored) { } }
    }

    /**
     * Reads until `read` returns 0 or -1, then decodes the whole buffer as UTF-8; callers pass
     * either the success stream or the error stream depending on the status code.
     */
    static String readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        return new String(o.toByteArray(), "UTF-8");
    }

    /**
     * Downscale an over-large picked cover to <=1280px JPEG before upload.
     * Returns the original file on any problem or when the result isn't
     * smaller — never blocks the publish over the optimization.
     */
    private static File shrinkPoster(File src, String ct) {
        try {
            if (ct == null || !ct.startsWith("image/")) return src;
            // Images under 256,000 bytes are uploaded unchanged, as is anything whose content type
            // is not `image/`.
            if (src.length() < 256000L) return src;          // already small
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode fills `outWidth`/`outHeight` without allocating pixels;
            // non-positive values mean the file could not be read as an image.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getAbsolutePath(), o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return src;
            int sample = 1;
            int longest = Math.max(o.outWidth, o.outHeight);
            while (longest / (sample * 2) >= 1280) sample *= 2;   // stay >=1280 after
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            android.graphics.Bitmap bmp =
                    BitmapFactory.decodeFile(src.getAbsolutePath(), o2);
            if (bmp == null) return src;
            int bw = bmp.getWidth(), bh = bmp.getHeight();
            int m = Math.max(bw, bh);
            // Sampling only gets near the target, so an exact scale follows: for 2000x1500, s =
            // 0.64 gives 1280x960. A side already at or under 1280 skips this step.
            if (m > 1280) {
                float s = 1280f / m;
                android.graphics.Bitmap scaled = android.graphics.Bitmap
                        .createScaledBitmap(bmp, Math.max(1, Math.round(bw * s)),
                                Math.max(1, Math.round(bh * s)), true);
                // `createScaledBitmap` can hand back the same instance, so the old bitmap is
                // recycled only when a new one was made.
                if (scaled != bmp) { bmp.recycle(); bmp = scaled; }
            }
            // The output goes beside the source under a fixed name, so it lives in the caller's
            // temporary directory and is removed with it.
            File out = new File(src.getParentFile(), "poster_small.jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, os);
            }
            bmp.recycle();
            // The JPEG (quality 82) is kept only when it is non-empty and strictly smaller than
            // the source; otherwise the original file is uploaded.
            return (out.length() > 0 && out.length() < src.length()) ? out : src;
        } catch (Exception e) {
            return src;
        }
    }

    /* ---------- Firebase resumable upload (retry + resume) ----------
       Uploads in 8MB chunks, re-reading each chunk from disk on every
       attempt. After a failed chunk it asks the server how much arrived
       and continues from there, giving up after 10 failures in a row. */

    private static JSONObject uploadFile(Context ctx, String bucket, String token,
            String objectName, File src, String contentType, long total, long[] done,
            Progress prog, String label) throws Exception {
        // Shrinking runs before the branch, so both destinations receive the same file, and every
        // later `src.length()` refers to the possibly smaller file.
        src = shrinkPoster(src, contentType);
        // With Drive connected, the upload goes to Drive instead of Firebase Storage.
        if (Drive.isConnected(ctx)) {
            // Only the last path segment is passed on as the file name, e.g.
            // "packs/pack_1/ep2.mp4" gives "ep2.mp4"; the label is rewritten to name the Drive
            // destination.
            String fn = objectName.substring(objectName.lastIndexOf('/') + 1);
            return Drive.upload(ctx, src, fn, contentType, total, done, prog,
                    label.replace("upload হচ্ছে", "Drive-এ upload হচ্ছে"));
        }
        // The object name travels URL-encoded in the `name` query parameter, so its slashes become
        // %2F.
        String startUrl = host("https://firebasestorage.googleapis.com") + "/v0/b/" + bucket
                + "/o?name=" + URLEncoder.encode(objectName, "UTF-8");
        // Open the resumable session.
        HttpURLConnection c = (HttpURLConnection) new URL(startUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(30000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Goog-Upload-Protocol", "resumable");
        c.setRequestProperty("X-Goog-Upload-Command", "start");
        // The declared upload length is the size of the file actually sent, which can differ from
        // the caller's `total` when a poster was shrunk.
        c.setRequestProperty("X-Goog-Upload-Header-Content-Length", String.valueOf(src.length()));
        c.setRequestProperty("X-Goog-Upload-Header-Content-Type", contentType);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("{\"name\":\"" + objectName + "\",\"contentType\":\""
                    + contentType + "\"}").getBytes("UTF-8"));
        }
        int code = c.getResponseCode();
        if (code < 200 || code >= 300)
            throw new Exception(mapError(code, readAll(c.getErrorStream())));
        // The session URL from this header is the target of every chunk and query request that
        // follows.
        String session = c.getHeaderField("X-Goog-Upload-URL");
        if (session == null || session.isEmpty())
            throw new Exception("Upload session শুরু হয়নি — আবার চেষ্টা করুন।");

        final long CHUNK = 8L * 1024 * 1024;
        final int MAX_ATTEMPTS = 10;
        long offset = 0;
        int attempts = 0;
        String lastBody = "";
        try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
            // Chunks are cut from the current offset, e.g. a 20 MiB file goes out as 8, 8 and 4
            // MiB, with only the last flagged final.
            while (offset < src.length()) {
                // The cast fits in an int because the chunk is at most 8 MiB.
                int len = (int) Math.min(CHUNK, src.length() - offset);
                byte[] buf = new byte[len];
                raf.seek(offset);          // re-read from the FILE every attempt —
                raf.readFully(buf);        // never from a stream that's already gone
                // The last chunk carries "upload, finalize", which makes the server complete the
                // object and reply 2xx with its metadata instead of 308.
                boolean fin = offset + len >= src.length();
                try {
                    HttpURLConnection u = (HttpURLConnection) new URL(session).openConnection();
                    u.setRequestMethod("POST");
                    u.setDoOutput(true);
                    u.setConnectTimeout(30000);
                    u.setReadTimeout(180000);
                    u.setRequestProperty("Content-Type", contentType);
                    u.setRequestProperty("X-Goog-Upload-Command", fin ? "upload, finalize" : "upload");
                    u.setRequestProperty("X-Goog-Upload-Offset", String.valueOf(offset));
                    // Fixed-length streaming sends exactly `len` bytes with a matching
                    // Content-Length instead of buffering the whole body first.
                    u.setFixedLengthStreamingMode(len);
                    try (OutputStream os = u.getOutputStream()) { os.write(buf); }
                    int rc = u.getResponseCode();
                    // Statuses 200–399 (including 308) are read from the input stream; all others
                    // are read from the error stream.
                    String body = readAll(rc >= 200 && rc < 400 ? u.getInputStream()
                            : u.getErrorStream());
                    // A 2xx whose upload status is not "active" ends the loop, and its body is the
                    // object metadata later used to build the download URL.
                    boolean active = "active".equals(u.getHeaderField("X-Goog-Upload-Status"));
                    if (rc >= 200 && rc < 300 && !active) {
                        lastBody = body;
                        break;
                    }
                    if (rc == 308 || active) {   // chunk accepted, more expected
                        // Offset and the shared counter advance together, and the failure count
                        // resets. Example: with `total` = 200 MiB and `done` = 50 MiB, progress
                        // reports 25, but never above 97.
                        offset += len; done[0] += len; attempts = 0;
                        if (prog != null && total > 0)
                            prog.onProgress((int) Math.min(97, done[0] * 100 / total), label);
                        continue;
                    }
                    // Server errors become IOException so they go through the retry path below.
                    // Other statuses throw a plain Exception with the mapped message, which the
                    // catch does not take, so the upload ends there.
                    if (rc >= 500) throw new IOException("server " + rc);
                    throw new Exception(mapError(rc, body));
                } catch (IOException netErr) {
                    // Chunk failed mid-flight. The server keeps what arrived —
                    // ASK it where, then resume from there.
                    attempts++;
                    // The eleventh consecutive failure gives up with a user-facing message.
                    if (attempts > MAX_ATTEMPTS)
                        throw new Exception("নেট সমস্যায় upload আটকে গেছে — ভালো Wi-Fi-তে আবার চেষ্টা করুন।");
                    if (prog != null && total > 0)
                        prog.onProgress((int) Math.min(97, done[0] * 100 / total),
                                label + " (নেট আটকেছে, auto retry " + attempts + "…)");
                    // Backoff grows 2 s per failure: 2 s after the first and 20 s after the tenth,
                    // so the 30 s cap is never reached before the limit throws.
                    Thread.sleep(Math.min(30000, 2000L * attempts));
                    try {
                        HttpURLConnection q = (HttpURLConnection) new URL(session).openConnection();
                        q.setRequestMethod("POST");
                        q.setDoOutput(true);
                        q.setConnectTimeout(30000);
                        q.setReadTimeout(60000);
                        q.setRequestProperty("X-Goog-Upload-Command", "query");
                        // A query is a POST with an empty body; the server answers with its status
                        // and how many bytes it holds.
                        q.setFixedLengthStreamingMode(0);
                        OutputStream qo = q.getOutputStream();
                        if (qo != null) qo.close();
                        int qc = q.getResponseCode();
                        String qb = readAll(qc >= 200 && qc < 400 ? q.getInputStream()
                                : q.getErrorStream());
                        // A 2xx body containing `downloadTokens` is finalized object metadata, so
                        // it is kept just as a normal final response would be.
                        if (qc >= 200 && qc < 300 && qb.contains("downloadTokens")) {
                            // The ORIGINAL chunk had in fact landed before the
                            // drop killed the response → upload already whole.
                            lastBody = qb;
                            break;
                        }
                        String recv = q.getHeaderField("X-Goog-Upload-Size-Received");
                        if (recv != null) {
                            long conf = Long.parseLong(recv);   // confirmed-in-order
                            // Only a forward move that stays within the file is accepted. Example:
                            // at offset 8 MiB, a reported 12 MiB adds 4 MiB to `done` and the next
                            // chunk starts at 12 MiB. Any other value leaves the offset, and the
                            // same chunk is sent again.
                            if (conf > offset && conf <= src.length()) {
                                done[0] += conf - offset; offset = conf;
                                if (prog != null && total > 0)
                                    prog.onProgress((int) Math.min(97, done[0] * 100 / total), label);
                            }
                        }
                    } catch (Exception ignored) { /* next loop attempt re-queries */ }
                }
            }
        }
        // The URL is built from the final response's token and name, falling back to the requested
        // object name.
        JSONObject resp = new JSONObject(lastBody);
        String dlToken = resp.optString("downloadTokens");
        String objName = resp.optString("name", objectName);
        JSONObject out = new JSONObject();
        // The storage path always returns an empty id, and callers write `driveId`/`posterDriveId`
        // only when the returned id is non-empty.
        out.put("id", "");
        // Example result: ".../o/packs%2Fpack_1%2Fvideo.mp4?alt=media&token=..." when a token is
        // present; without one, the `token` parameter is left off.
        out.put("url", host("https://firebasestorage.googleapis.com") + "/v0/b/" + bucket
                + "/o/" + URLEncoder.encode(objName, "UTF-8") + "?alt=media"
                + (dlToken.isEmpty() ? "" : "&token=" + dlToken));
        return out;
    }

    /**
     * Maps 401/403 to a permission message, 404 to Storage not enabled and 413 to a size limit;
     * any other code gets a generic message that includes the number.
     */
    private static String mapError(int code, String body) {
        if (code == 401 || code == 403)
            return "Publish permission নেই — Firebase setup শেষ হয়নি (owner login + Storage/Firestore rules)। গাইড দেখুন।";
        if (code == 404)
            return "Firebase Storage চালু করা নেই — গাইড অনুযায়ী আগে Storage চালু করুন।";
        if (code == 413)
            return "ফাইল অনেক বড় — free storage limit পার হয়ে গেছে।";
        return "Upload হয়নি (code " + code + ") — ইন্টারনেট চেক করে আবার চেষ্টা করুন।";
    }

    /**
     * Deletes depth-first, because `File.delete` fails on a non-empty directory; `listFiles`
     * returns null for a plain file, which ends the recursion.
     */
    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /**
     * Same extraction and rotation swap as `probe`, but from a local file path, which is used for
     * the copied or unpacked videos.
     */
    private static long[] meta(File f) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getAbsolutePath());
            long dur = 0, w = 0, h = 0;
            try { dur = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); } catch (Exception ignored) {}
            try { w = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)); } catch (Exception ignored) {}
            try { h = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)); } catch (Exception ignored) {}
            int rot = 0; try { rot = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)); } catch (Exception ignored) {}
            if (rot == 90 || rot == 270) { long t = w; w = h; h = t; }
            return new long[]{dur, w, h};
        } catch (Exception e) { return new long[]{0, 0, 0}; }
        finally { try { r.release(); } catch (Exception ignored) { } }
    }

    /**
     * Anything not listed, including .mp4 and .m4v, falls through to video/mp4.
     */
    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".mkv"))  return "video/x-matroska";
        if (n.endsWith(".mov"))  return "video/quicktime";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png"))  return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        return "video/mp4";
    }
    /**
     * Drives which zip entries are extracted and whether a single picked file is accepted; the
     * match is case-insensitive.
     */
    static boolean isVideo(String n) {
        n = n.toLowerCase(Locale.US); return n.endsWith(".mp4") || n.endsWith(".webm") || n.endsWith(".mkv") || n.endsWith(".mov") || n.endsWith(".m4v");
    }
    static boolean isImage(String n) {
        n = n.toLowerCase(Locale.US); return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp");
    }
    /**
     * Strips folders and the last extension and turns `_` and `-` into spaces, e.g.
     * "show/My_Show-01.mp4" gives "My Show 01"; a leading-dot name such as ".mp4" keeps its dot.
     */
    static String baseName(String n) {
        int s = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        String b = s >= 0 ? n.substring(s + 1) : n;
        int dot = b.lastIndexOf('.'); if (dot > 0) b = b.substring(0, dot);
        return b.replace('_', ' ').replace('-', ' ').trim();
    }

    /* ---------- publish ---------- */

    /**
     * Publish one video (or an episode .zip) to the owner's Firebase, then
     * write the pack to the Firestore catalog. Throws an Exception with a
     * setup-guide-friendly message if Firebase isn't set up.
     */
    public static JSONObject publish(Context ctx, Uri source, String token, String bucket,
            String projectId, String title, String category, String type, String episodeTitle,
            String description, Uri poster, String resolution, String format,
            Progress prog) throws Exception {
        // The token is checked before any file work so nothing is copied without a login.
        if (token == null || token.isEmpty())
            throw new Exception("আগে owner email/password দিয়ে login করুন।");

        String[] info = describe(ctx, source);
        String sname = info[0];
        // The zip decision rests on the picked file's display name, not on its bytes.
        boolean isZip = sname.toLowerCase(Locale.US).endsWith(".zip");

        // Milliseconds plus nanoTime make the directory name unique per call; the finally block
        // removes it whether the publish succeeds or throws.
        File tmp = new File(ctx.getCacheDir(), "publish_" + System.currentTimeMillis() + "_" + System.nanoTime());
        tmp.mkdirs();
        try {
            /* ---- gather the files (copy a single video, or unpack a zip) ---- */
            List<File> videos = new ArrayList<>();
            File posterFile = null;
            JSONObject manifest = null;

            if (isZip) {
                if (prog != null) prog.onProgress(1, "Pack খোলা হচ্ছে…");
                // The canonical root is compared with each entry's canonical path to keep
                // extraction inside this directory.
                String root = tmp.getCanonicalPath();
                File manifestFile = null;
                try (ZipInputStream zin = new ZipInputStream(new java.io.BufferedInputStream(
                        ctx.getContentResolver().openInputStream(source)))) {
                    ZipEntry ze;
                    byte[] buf = new byte[131072];
                    while ((ze = zin.getNextEntry()) != null) {
                        String en = ze.getName().replace('\\', '/');
                        // Directory entries and macOS resource-fork folders are skipped; parent
                        // folders are created as needed below.
                        if (ze.isDirectory() || en.contains("__MACOSX")) continue;
                        File out = new File(tmp, en);
                        // An entry such as "../x.mp4" resolves outside `tmp`, fails the prefix
                        // test and is skipped.
                        if (!out.getCanonicalPath().startsWith(root + File.separator)) continue;
                        // Entries of other kinds are not written; `getNextEntry` moves past their
                        // data.
                        if (!(isVideo(en) || isImage(en) || en.toLowerCase(Locale.US).endsWith("manifest.json"))) continue;
                        out.getParentFile().mkdirs();
                        try (OutputStream os = new FileOutputStream(out)) {
                            // Reading stops at the end of the current entry, not the end of the
                            // archive.
                            int r; while ((r = zin.read(buf)) > 0) os.write(buf, 0, r);
                        }
                        // Whatever passes the filter and is neither video nor image is a
                        // manifest.json; with several, the last extracted one wins.
                        if (isVideo(en)) videos.add(out);
                        else if (isImage(en)) {
                            // The first image becomes the poster unless a later image has "poster"
                            // in its path, in which case the last such image is used.
                            if (posterFile == null || en.toLowerCase(Locale.US).contains("poster")) posterFile = out;
                        } else manifestFile = out;
                    }
                }
                if (manifestFile != null) {
                    try (InputStream in = new java.io.FileInputStream(manifestFile)) {
                        manifest = new JSONObject(readAll(in));
                    } catch (Exception ignored) { /* bad manifest is non-fatal */ }
                }
            } else {
                // A single file must have a video extension; other types are rejected before
                // copying.
                if (!isVideo(sname))
                    throw new Exception("ভিডিও (mp4/webm/mkv) অথবা .zip pack বেছে নিন।");
                // Characters outside letters, digits, dot, underscore and hyphen become
                // underscores, e.g. "My clip (1).mp4" becomes "My_clip__1_.mp4".
                File out = new File(tmp, sname.replaceAll("[^A-Za-z0-9._-]", "_"));
                long size = -1; try { size = Long.parseLong(info[1]); } catch (Exception ignored) { }
                if (prog != null) prog.onProgress(1, "ফাইল তৈরি হচ্ছে…");
                try (InputStream in = new java.io.BufferedInputStream(
                        ctx.getContentResolver().openInputStream(source));
                     OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[262144]; int r; long done = 0; int lastPct = -1;
                    while ((r = in.read(buf)) > 0) {
                        os.write(buf, 0, r); done += r;
                        if (prog != null && size > 0) {
                            // Copying fills 0–9 percent, e.g. 50 MB of a 100 MB file reports 5; a
                            // report is sent only when the value changes.
                            int pct = (int) Math.min(9, done * 10 / size);
                            if (pct != lastPct) { lastPct = pct; prog.onProgress(pct, "ফাইল তৈরি হচ্ছে…"); }
                        }
                    }
                }
                videos.add(out);
            }

            // Reached for a zip with no video entries.
            if (videos.isEmpty()) throw new Exception("কোনো ভিডিও পাওয়া যায়নি।");
            // Optional custom cover — always wins over one found in a pack.
            if (poster != null) {
                // An empty copy leaves any pack-supplied poster in place.
                File cf = new File(tmp, "custom_poster.jpg");
                try (InputStream in = new java.io.BufferedInputStream(
                        ctx.getContentResolver().openInputStream(poster));
                     OutputStream os = new FileOutputStream(cf)) {
                    byte[] buf = new byte[131072]; int r;
                    while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
                }
                if (cf.length() > 0) posterFile = cf;
            }

            // sort episodes by path so "02.mp4" follows "01.mp4"
            java.util.Collections.sort(videos, (a, b) -> a.getPath().compareToIgnoreCase(b.getPath()));

            // Title falls back to the manifest's `title`, then to the first sorted video's base
            // name, e.g. "01_Pilot.mp4" gives "01 Pilot".
            if (title == null || title.trim().isEmpty()) {
                if (manifest != null && !manifest.optString("title").isEmpty()) title = manifest.optString("title");
                else title = baseName(videos.get(0).getName());
            }
            // A missing or empty category comes from the manifest, defaulting to "entertainment"
            // in both cases.
            if (category == null || category.isEmpty())
                category = manifest != null ? manifest.optString("category", "entertainment") : "entertainment";
            // series if chosen, if the manifest says so, or if there is more than one video
            boolean series = "series".equals(type)
                    || (manifest != null && "series".equals(manifest.optString("type")))
                    || videos.size() > 1;

            // The id joins milliseconds with nanoTime in base 36; it prefixes every object path
            // and is the Firestore document id.
            String id = "pack_" + System.currentTimeMillis() + "_" + Long.toString(System.nanoTime(), 36);
            // `total` counts every video plus the poster, and the shared `done` accumulates across
            // uploads, so one percentage covers the whole publish.
            long total = 0; for (File v : videos) total += v.length(); if (posterFile != null) total += posterFile.length();
            long[] done = new long[]{0};

            JSONObject pack = new JSONObject();
            pack.put("id", id);
            pack.put("title", title.trim());
            pack.put("type", series ? "series" : "movie");
            pack.put("category", category);
            pack.put("created", System.currentTimeMillis());
            if (description != null && !description.trim().isEmpty())
                pack.put("description", description.trim());
            // every pack is a genre-tagged feed item, even without a manifest
            pack.put("genres", new org.json.JSONArray().put(category));
            if (resolution != null && !resolution.trim().isEmpty())
                pack.put("resolution", resolution.trim());
            if (format != null && !format.trim().isEmpty())
                pack.put("format", format.trim().toUpperCase(Locale.US));
            // The year is copied only when the manifest holds a positive integer.
            if (manifest != null && manifest.optInt("year") > 0) pack.put("year", manifest.optInt("year"));

            if (posterFile != null) {
                // The poster is uploaded before any video under "packs/<id>/poster" plus its
                // lower-cased extension, e.g. ".png".
                String po = "packs/" + id + "/poster" + ext(posterFile.getName());
                JSONObject pr = uploadFile(ctx, bucket, token, po, posterFile, contentType(posterFile.getName()), total, done, prog, "Poster upload হচ্ছে…");
                pack.put("poster", pr.optString("url"));
                if (!pr.optString("id").isEmpty()) pack.put("posterDriveId", pr.optString("id"));
            }

            if (series) {
                org.json.JSONArray eps = new org.json.JSONArray();
                for (int i = 0; i < videos.size(); i++) {
                    File v = videos.get(i);
                    // Episodes are numbered from 1 in sorted path order, e.g.
                    // "packs/<id>/ep2.webm".
                    String path = "packs/" + id + "/ep" + (i + 1) + ext(v.getName());
                    JSONObject vr = uploadFile(ctx, bucket, token, path, v, contentType(v.getName()), total, done, prog,
                            "পর্ব " + (i + 1) + "/" + videos.size() + " upload হচ্ছে… (আসল quality)");
                    // Metadata is read from the local file, which still exists until the finally
                    // block runs.
                    long[] m = meta(v);
                    JSONObject ep = new JSONObject();
                    // A lone episode takes the given episode title; otherwise the file name.
                    String epTitle = (videos.size() == 1 && episodeTitle != null
                            && !episodeTitle.trim().isEmpty())
                            ? episodeTitle.trim() : baseName(v.getName());
                    ep.put("title", epTitle);
                    ep.put("video", vr.optString("url"));
                    if (!vr.optString("id").isEmpty()) ep.put("driveId", vr.optString("id"));
                    // Duration is stored both in ms and in seconds, e.g. 90500 gives 90.5.
                    if (m[0] > 0) { ep.put("durationMs", m[0]); ep.put("duration", m[0] / 1000.0); }
                    // Both dimensions are written when the width is known, even if the height came
                    // back 0.
                    if (m[1] > 0) { ep.put("width", m[1]); ep.put("height", m[2]); }
                    eps.put(ep);
                }
                org.json.JSONArray seasons = new org.json.JSONArray();
                // All episodes go into a single "Season 1".
                seasons.put(new JSONObject().put("title", "Season 1").put("episodes", eps));
                pack.put("seasons", seasons);
            } else {
                // The movie branch is reached only with exactly one video, since more than one
                // forces `series`.
                File v = videos.get(0);
                String path = "packs/" + id + "/video" + ext(v.getName());
                JSONObject vr = uploadFile(ctx, bucket, token, path, v, contentType(v.getName()), total, done, prog,
                        "ভিডিও upload হচ্ছে… (আসল quality, Full HD থাকলে Full HD-ই)");
                long[] m = meta(v);
                pack.put("video", vr.optString("url"));
                if (!vr.optString("id").isEmpty()) pack.put("driveId", vr.optString("id"));
                if (m[0] > 0) { pack.put("durationMs", m[0]); pack.put("duration", m[0] / 1000.0); }
                if (m[1] > 0) { pack.put("width", m[1]); pack.put("height", m[2]); }
            }

            // 98 and 100 are reserved for the last steps because upload progress stops at 97.
            if (prog != null) prog.onProgress(98, "Catalog-এ যোগ হচ্ছে…");
            // The catalog document is written only after every upload has succeeded; any upload
            // exception skips it.
            writeCatalog(projectId, token, id, pack);
            if (prog != null) prog.onProgress(100, "Publish হয়ে গেছে ✓ সবাই দেখতে পাবে");
            return pack;
        } finally {
            deleteTree(tmp);
        }
    }

    /* ---------- Coming Soon publish (poster-only, no video) ---------- */

    /**
     * Publish a "coming soon" pack: poster + date, NO video.
     */
    public static JSONObject publishComingSoon(Context ctx, Uri poster, String token,
            String bucket, String projectId, String title, String category,
            String date, String description, Progress prog) throws Exception {
        if (token == null || token.isEmpty())
            throw new Exception("আগে owner email/password দিয়ে login করুন।");
        if (poster == null) throw new Exception("Coming Soon-এর ছবি বেছে নিন।");
        // The temporary directory is named by milliseconds only and is removed in the finally
        // block.
        File tmp = new File(ctx.getCacheDir(), "soon_" + System.currentTimeMillis());
        tmp.mkdirs();
        try {
            File img = new File(tmp, "poster.jpg");
            try (InputStream in = new java.io.BufferedInputStream(
                            ctx.getContentResolver().openInputStream(poster));
                 OutputStream os = new FileOutputStream(img)) {
                byte[] buf = new byte[131072]; int r;
                while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
            }
            // An empty copy is rejected before any upload.
            if (img.length() == 0) throw new Exception("ছবি পাওয়া যায়নি।");

            String id = "soon_" + System.currentTimeMillis();
            long[] done = new long[]{0};
            // The content type is always image/jpeg whatever the picked format, which still lets
            // `shrinkPoster` apply; `total` is the copied size.
            JSONObject p = uploadFile(ctx, bucket, token,
                    "packs/" + id + "/poster.jpg", img, "image/jpeg", img.length(),
                    done, prog, "ছবি upload হচ্ছে…");

            JSONObject pack = new JSONObject();
            pack.put("id", id);
            // `title` must be non-null here; unlike `publish`, there is no fallback.
            pack.put("title", title.trim());
            pack.put("type", "comingsoon");
            pack.put("category", category);
            pack.put("genres", new org.json.JSONArray().put(category));
            pack.put("poster", p.optString("url"));
            if (!p.optString("id").isEmpty()) pack.put("posterDriveId", p.optString("id"));
            // A null date is stored as an empty string.
            pack.put("date", date == null ? "" : date);
            pack.put("created", System.currentTimeMillis());
            if (description != null && !description.trim().isEmpty())
                pack.put("description", description.trim());
            writeCatalog(projectId, token, id, pack);
            if (prog != null) prog.onProgress(100, "Coming Soon publish হয়ে গেছে ✓");
            return pack;
        } finally {
            deleteTree(tmp);
        }
    }

    /* ---------- Drive-link publish ---------- */

    /** Turn a Google-Drive share link into a direct download URL. */
    public static String driveDirect(String link) {
        // Null becomes "", which `publishDriveLink` then rejects because it does not start with
        // "http".
        if (link == null) return "";
        link = link.trim();
        // Matches an id of ten or more letters, digits, `_` or `-` after "/file/d/", "/d/", "?id="
        // or "&id=", e.g. ".../file/d/abcdefghij12/view" yields "abcdefghij12".
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?:/file/d/|/d/|[?&]id=)([A-Za-z0-9_-]{10,})").matcher(link);
        if (m.find())
            return host("https://drive.usercontent.google.com") + "/download?id="
                    + m.group(1) + "&export=download&confirm=t";
        return link; // no Drive id found; used as given
    }

    /**
     * Publish using a Google-Drive share LINK. Only the catalog entry is
     * written; an optional poster image, if picked, is uploaded as the only
     * file. Throws if the link is empty/invalid so the user can correct it.
     */
    public static JSONObject publishDriveLink(Context ctx, Uri poster, String token,
            String bucket, String projectId, String title, String category,
            String type, String description, String date, String driveLink,
            String resolution, String format, Progress prog) throws Exception {
        if (token == null || token.isEmpty())
            throw new Exception("আগে owner email/password দিয়ে login করুন।");
        // Any link with a Drive id becomes an https URL; other text passes only if it already
        // starts with "http".
        String direct = driveDirect(driveLink);
        if (!direct.startsWith("http"))
            throw new Exception("Drive link ঠিক নেই — anyone-with-link share link paste করুন।");

        // The id prefix follows the type, and the id is also the object path and document id.
        String id = ("comingsoon".equals(type) ? "soon_" : "pack_") + System.currentTimeMillis();
        JSONObject pack = new JSONObject();
        pack.put("id", id);
        pack.put("title", title.trim());
        pack.put("type", type);
        pack.put("category", category);
        pack.put("genres", new org.json.JSONArray().put(category));
        if (resolution != null && !resolution.trim().isEmpty())
            pack.put("resolution", resolution.trim());
        if (format != null && !format.trim().isEmpty())
            pack.put("format", format.trim().toUpperCase(Locale.US));
        pack.put("created", System.currentTimeMillis());
        if (description != null && !description.trim().isEmpty())
            pack.put("description", description.trim());
        // For a coming-soon pack, the direct link is stored as the poster and a picked poster is
        // ignored; other types store it as the video.
        if ("comingsoon".equals(type)) {
            pack.put("poster", direct);      // the Drive file IS the thumbnail
            pack.put("date", date == null ? "" : date);
        } else {
            pack.put("video", direct);       // plays direct from Drive
        }
        // optional separate thumbnail upload (only when picked)
        if (poster != null && !"comingsoon".equals(type)) {
            // The temporary image, and the shrunk copy `shrinkPoster` writes beside it, sit in their
            // own cache directory, which the finally block removes even when the upload throws.
            File tmp = new File(ctx.getCacheDir(), "drive_poster_" + System.currentTimeMillis());
            tmp.mkdirs();
            File img = new File(tmp, "poster.jpg");
            try {
                try (InputStream in = new java.io.BufferedInputStream(ctx.getContentResolver().openInputStream(poster));
                     OutputStream os = new FileOutputStream(img)) {
                    byte[] b = new byte[131072]; int r;
                    while ((r = in.read(b)) > 0) os.write(b, 0, r);
                }
                // An empty copy skips the upload, leaving the pack without a poster.
                if (img.length() > 0) {
                    long[] done = new long[]{0};
                    JSONObject up = uploadFile(ctx, bucket, token,
                            "packs/" + id + "/poster.jpg", img, "image/jpeg", img.length(),
                            done, prog, "Thumbnail upload হচ্ছে…");
                    pack.put("poster", up.optString("url"));
                    if (!up.optString("id").isEmpty()) pack.put("posterDriveId", up.optString("id"));
                }
            } finally { deleteTree(tmp); }
        }
        if (prog != null) prog.onProgress(90, "Catalog-এ যোগ হচ্ছে…");
        writeCatalog(projectId, token, id, pack);
        if (prog != null) prog.onProgress(100, "Publish হয়ে গেছে ✓ সবাই দেখতে পাবে");
        return pack;
    }

    /**
     * Takes the last dot onward, lower-cased, e.g. "Clip.MKV" gives ".mkv"; a name without a dot
     * gets ".mp4".
     */
    static String ext(String name) {
        int d = name.lastIndexOf('.'); return d >= 0 ? name.substring(d).toLowerCase(Locale.US) : ".mp4";
    }

    /** Write the pack as its own Firestore document in the packs collection. */
    private static void writeCatalog(String projectId, String token,
            String id, JSONObject pack) throws Exception {
        // The `documentId` parameter makes the pack id the document name inside `packs`.
        String url = host("https://firestore.googleapis.com") + "/v1/projects/" + projectId
                + "/databases/(default)/documents/packs?documentId=" + id;
        JSONObject fields = new JSONObject();
        // The full pack is stored as one JSON string, with title, category and type repeated as
        // separate string fields.
        fields.put("json", new JSONObject().put("stringValue", pack.toString()));
        fields.put("title", new JSONObject().put("stringValue", pack.optString("title")));
        fields.put("category", new JSONObject().put("stringValue", pack.optString("category")));
        fields.put("type", new JSONObject().put("stringValue", pack.optString("type")));
        // Firestore's REST encoding carries integers as strings; this timestamp is taken now,
        // apart from the pack's own `created`.
        fields.put("created", new JSONObject().put("integerValue", String.valueOf(System.currentTimeMillis())));
        JSONObject doc = new JSONObject().put("fields", fields);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(30000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) { os.write(doc.toString().getBytes("UTF-8")); }
        int code = c.getResponseCode();
        // Any non-2xx status throws a message saying the upload finished but the catalog entry was
        // not added.
        String body = readAll(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
        if (code < 200 || code >= 300)
            throw new Exception("ভিডিও upload হয়েছে কিন্তু catalog-এ যোগ হয়নি — " + mapError(code, body));
    }
}
