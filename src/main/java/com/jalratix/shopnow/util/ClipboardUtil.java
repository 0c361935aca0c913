package com.jalratix.shopnow.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands text, phone numbers, links and mails to the clipboard or to other apps.
 */
public class ClipboardUtil {

    // Places the call at once; callers hold the CALL_PHONE permission before calling this
    public static void callNumber(Context context, String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        context.startActivity(callIntent);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    // Opens the video link in whichever app handles it
    public static void openVideo(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a mail app with the subject and body filled in. Empty address arrays leave the
     * recipients for the user to enter.
     */
    public static void sendMail(Context context, String subject, String body, String[] to, String[] cc) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        mailIntent.putExtra(Intent.EXTRA_CC, cc);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mailIntent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(mailIntent);
    }
}
