/*
 * Reads the first item of the primary clip as text and reports it to JS as readClipboard with
 * status 0.
 */
package org.cocos2dx.javascript.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.cocos2dx.javascript.CySdk;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text on the system clipboard and sends it to JS as readClipboard {content}; an empty
 * clipboard gives "".
 */
public class ClipboardReader {
    public static void readClipboard() {
        Context context = Cocos2dxActivity.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String content = "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            // coerceToText also turns a URI or intent item into text, not only plain text.
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            content = text == null ? "" : text.toString();
        }
        JSONObject data = new JSONObject();
        try {
            data.put("content", content);
        } catch (JSONException e) {
            // Unreachable in practice: put throws only for a null name or a non-finite number, and
            // neither occurs here.
            throw new RuntimeException(e);
        }
        CySdk.native2Js("readClipboard", 0, data);
    }
}
