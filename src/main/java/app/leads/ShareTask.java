/*
 * Downloads a media file and hands it to a chat app's share intent addressed to a phone number,
 * using two passes of the same Runnable. A mode 0 instance does blocking network I/O, so it cannot
 * run on the main thread. It fetches the URL into a cache folder exposed through a FileProvider,
 * then posts a mode 1 instance to the main looper. Mode 1 starts the send intent and finishes the
 * BridgeActivity. Any download failure becomes a null Uri, which mode 1 turns into a text-only
 * chat.
 */
package app.leads;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import in.brivatix.centre.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Mode 0 downloads an attachment into the cache and posts mode 1 to the main
// thread; mode 1 hands WhatsApp a media intent addressed to the JID, or falls
// back to a text-only chat when there is no file.
public final class ShareTask implements Runnable {

    public final int mode;
    public final Object payload;
    public final BridgeActivity activity;
    public final String phone;
    public final String text;
    public final String subject;
    public final String packageName;
    public final String mimeType;

    /**
     * mode 0 — download (payload = the Context). Until the intent step the
     * fields phone/text hold the mime type and media url, and
     * subject/packageName/mimeType hold the phone, text and package.
     */
    public ShareTask(String mimeType, String mediaUrl, Context context,
                     BridgeActivity activity, String phone, String text,
                     String packageName) {
        this.mode = 0;
        this.phone = mimeType;
        this.text = mediaUrl;
        this.payload = context;
        this.activity = activity;
        this.subject = phone;
        this.packageName = text;
        this.mimeType = packageName;
    }

    /** mode 1 — intent (payload = the content Uri, null = text-only send). */
    public ShareTask(Uri uri, BridgeActivity activity, String phone, String text,
                     String subject, String packageName, String contentType) {
        // In the instance posted by mode 0, subject carries the media URL, packageName carries the
        // package to pin, and mimeType carries the resolved content type.
        this.mode = 1;
        this.payload = uri;
        this.activity = activity;
        this.phone = phone;
        this.text = text;
        this.subject = subject;
        this.packageName = packageName;
        this.mimeType = contentType;
    }

    @Override
    public final void run() {
        String mimeType;
        if (mode != 0) {
            BridgeActivity activity = this.activity;
            Uri uri = (Uri) payload;
            String pinnedPackage = this.packageName;
            // A null uri means the download failed or did not return 200. The chat then opens with
            // the message, a newline and the media URL, so the recipient still gets a link.
            if (uri == null) {
                CallOverlay.launchWhatsAppChat(activity, phone, text + "\n"
                        + this.subject, pinnedPackage);
            } else {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                mimeType = this.mimeType;
                sendIntent.setType(mimeType == null || mimeType.isEmpty()
                        ? "image/*"
                        : mimeType.split(";")[0].trim());
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                if (text != null && !text.isEmpty()) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    ClipboardManager clipboardManager =
                            (ClipboardManager) activity
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                    // A missing clipboard service only skips the copy; the send still goes ahead.
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(
                                "message", text));
                    }
                }
                // The chat is addressed through a jid extra built from the phone, which must be
                // non-null here or concat throws.
                sendIntent.putExtra("jid", phone.concat("@s.whatsapp.net"));
                // READ_URI_PERMISSION lets the receiving app open the FileProvider content Uri.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                boolean launchedWithPackage = false;
                // The pinned package is tried first. If it is not installed,
                // ActivityNotFoundException is swallowed, and the intent goes to a chooser with
                // the package cleared.
                if (pinnedPackage != null) {
                    sendIntent.setPackage(pinnedPackage);
                    try {
                        activity.startActivity(sendIntent);
                        launchedWithPackage = true;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                if (!launchedWithPackage) {
                    sendIntent.setPackage(null);
                    activity.startActivity(Intent.createChooser(sendIntent, "Send with")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
            // The BridgeActivity finishes after both the media and the text-only path.
            activity.finish();
            return;
        }
        Uri resultUri = null;
        // In mode 0, phone holds the requested mime type and text holds the media URL, as the
        // first constructor stores them.
        mimeType = this.phone;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.text)
                    .openConnection();
            // Connecting may take up to 15 s, and each read may wait up to 30 s; a timeout is
            // caught below and leads to the text fallback.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            Uri fileUri = null;
            // A non-200 response leaves fileUri null, and the connection is still disconnected
            // below.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Without a given type, take the one the server reports.
                if (mimeType == null || mimeType.isEmpty()) {
                    mimeType = connection.getContentType();
                }
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String mimeWithoutParams = mimeType != null
                        ? mimeType.split(";")[0].trim() : "";
                String fileExtension = mimeTypeMap.getExtensionFromMimeType(
                        mimeWithoutParams);
                // When the mime type has no known extension, the URL's last path segment supplies
                // one. For example, .../Photo.PNG gives png, and a segment without a dot gives
                // jpg.
                if (fileExtension == null) {
                    String lastSegment = Uri.parse(this.text).getLastPathSegment();
                    int dotIndex = lastSegment != null
                            ? lastSegment.lastIndexOf('.') : -1;
                    fileExtension = dotIndex >= 0
                            ? lastSegment.substring(dotIndex + 1)
                                  .toLowerCase(Locale.ROOT)
                            : "jpg";
                }
                Context context = (Context) payload;
                File cacheDirectory = new File(context.getCacheDir(),
                        "wa_share");
                if (!cacheDirectory.exists()) {
                    cacheDirectory.mkdirs();
                }
                // The folder is emptied before each download, so only the newest shared file stays
                // in the cache.
                File[] cachedFiles = cacheDirectory.listFiles();
                if (cachedFiles != null) {
                    for (File cachedFile : cachedFiles) {
                        cachedFile.delete();
                    }
                }
                // The timestamp in the name gives each share its own Uri.
                File outputFile = new File(cacheDirectory,
                        "nxtcentre_" + System.currentTimeMillis() + "."
                                + fileExtension);
                try (InputStream inputStream =
                             connection.getInputStream();
                     FileOutputStream outputStream =
                             new FileOutputStream(
                                     outputFile)) {
                    // Copies in 64 KiB chunks and aborts once more than 16 MiB (16,777,216 bytes)
                    // has been read. The exception is caught below, so an oversized file yields a
                    // null Uri.
                    byte[] buffer = new byte[65536];
                    long totalRead = 0;
                    int bytesRead;
                    while ((bytesRead =
                            inputStream.read(buffer)) > 0) {
                        totalRead += bytesRead;
                        if (totalRead > 16 * 1024 * 1024) {
                            throw new Exception(
                                    "too large");
                        }
                        outputStream.write(buffer, 0,
                                bytesRead);
                    }
                }
                // The authority is <package>.fileprovider; if it does not match a provider the app
                // declares, getUriForFile throws and the share falls back to text.
                fileUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider",
                        outputFile);
            }
            connection.disconnect();
            resultUri = fileUri;
        } catch (Exception ignored) {
            // resultUri stays null → the intent step falls back to text.
        }
        // The intent step starts activities and finishes the BridgeActivity, so it is posted to
        // the main looper. The arguments shift the fields back: subject becomes phone, packageName
        // becomes text, the media URL becomes subject, mimeType becomes the package, and the
        // resolved content type goes last.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ShareTask(resultUri, this.activity,
                this.subject, this.packageName,
                this.text, this.mimeType, mimeType));
    }
}
