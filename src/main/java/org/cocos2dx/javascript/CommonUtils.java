/*
 * Static helpers that scale design-resolution sizes to device pixels, convert between dp and px,
 * hash strings to MD5 hex and read the app's version name and code. openWebView sends the listed
 * app schemes to the system as ACTION_VIEW intents. Any other URL gets a full-screen WebView
 * overlay laid over the activity on the UI thread. The overlay retries failed loads, shows an
 * error page once its retries are used up, and removes itself when its close button is clicked.
 * Each overlay keeps its own retry state, and the class holds no other mutable state.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.blankj.utilcode.util.SizeUtils;
import com.xxmddz.mi.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.javascript.util.ConstDefines;

public class CommonUtils {
    /**
     * HORIZONTAL uses the width ratio, VERTICAL uses the height ratio, any other string gives 1,
     * and a null orientation throws at equals. The float cast keeps the division fractional: a
     * real width of 1080 over a design width of 720 gives 1.5, not 1.
     */
    public static float getScaleFactor(String orientation) {
        if (orientation.equals("HORIZONTAL")) {
            return (float) ConstDefines.deviceRealWidth / ConstDefines.gameDesignWidth;
        } else if (orientation.equals("VERTICAL")) {
            return (float) ConstDefines.deviceRealHeight / ConstDefines.gameDesignHeight;
        } else {
            return 1;
        }
    }

    /**
     * orientation is passed to getScaleFactor, and context is not used. The cast truncates
     * toward zero, so 7 at factor 1.5 gives 10, not 11.
     */
    public static int scaleCocos2Native(Context context, int size, String orientation) {
        return (int) (size * getScaleFactor(orientation));
    }

    /**
     * dp 转 px
     */
    public static int dp2px(Float dp) {
        // SizeUtils takes a primitive float, so a null Float throws NullPointerException when it
        // is unboxed.
        return SizeUtils.dp2px(dp);
    }

    /**
     * dp 转 px
     */
    public static int dp2px(Context context, Double dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // The 0.5 rounds positive results: 10dp at density 2.75 is 27.5, plus 0.5 gives 28. The
        // cast truncates toward zero, so -1dp at density 2 gives -1.5, which becomes -1. A null
        // Double throws on unboxing.
        return (int) (dp * scale + 0.5);
    }

    /**
     * px 转 dp
     */
    public static int px2dp(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest dp, so 300px at density 3 gives 100.
        return (int) (px / scale + 0.5F);
    }

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Hashes input.getBytes() in the default charset and returns 32 lowercase hex characters. If
     * MD5 is unavailable it logs and returns an empty string, and a null input throws.
     */
    public static String getMd5(String input) {
        try {
            // 创建 MessageDigest 对象，并指定 MD5 算法
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 更新摘要数据
            md.update(input.getBytes());
            // 获取最终的哈希值
            byte[] digest = md.digest();
            // 将字节数组转换为十六进制字符串
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // 确保每个字节都转换为两位的十六进制数
                String hex = Integer.toHexString(0xFF & b);
                // Masking with 0xFF turns a negative byte into 0 to 255, and toHexString gives one
                // digit below 16, so it is padded: byte -1 becomes ff, and byte 10 becomes a and
                // then 0a.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", "MD5 算法不可用", e);
            return "";
        }
    }

    /**
     * Writes two chars per byte, high nibble first: 0xAB is 171, 171 >>> 4 is 10, giving a, and
     * 171 & 0x0F is 11, giving b.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int value = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[value >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[value & 0x0F];
        }
        return new String(hexChars);
    }

    //获取当前版本号
    public static String getLocalVersion(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return versionName;
    }

    /**
     * 获取apk打包版本号（versionCode）
     */
    public static String getBuildNumber(Context context) {
        long versionCode = 0;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode is available from API level 28 and places the major version in
            // the upper 32 bits. The long is returned as a decimal string.
            versionCode = pi.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return String.valueOf(versionCode);
    }
    public static void openWebView(Activity activity, String url) {
        Log.i("openWebView", "url: " + url);

        // A null, empty or whitespace-only url is only logged, and no intent or overlay is
        // created.
        if (url == null || url.trim().isEmpty()) {
            Log.e("WebView", "Error: Invalid URL");
            return;
        }

        // 快应用等外部协议交给系统打开
        if (url.startsWith("hap://") ||
            url.startsWith("intent://") ||
            url.startsWith("com.miui.hybrid://") ||
            url.startsWith("mibrowser://") ||
            url.startsWith("qsb://") ||
            url.startsWith("mifg://") ||
            url.startsWith("https://hapjs.org/")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Together with NEW_TASK, MULTIPLE_TASK starts a fresh task even if one already
                // shows the target. If no handler exists, startActivity throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                activity.startActivity(intent);
                return;
            } catch (Exception e) {
                Log.e("openWebView", "Error launching quickapp: " + e.getMessage());
                // 如果快应用打开失败，尝试用WebView打开
            }
        }

        // 确保URL格式正确
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }

        // url is reassigned above, so the anonymous Runnable needs this effectively final copy to
        // capture.
        final String finalUrl = url;

        // Views are built on the UI thread because callers may be on any thread. retryCount
        // belongs to this one overlay and is shared by all of its load errors until a page loads.
        activity.runOnUiThread(new Runnable() {
            private int retryCount = 0;
            // Set on error and cleared at each page start, so onPageFinished can tell a failed
            // load from a good one. WebViewClient callbacks run on the UI thread, as run() does.
            private boolean loadFailed = false;
            private static final int MAX_RETRIES = 3;

            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View webViewLayout = inflater.inflate(R.layout.webview_layout, null);
                WebView webView = webViewLayout.findViewById(R.id.webview);
                ImageButton closeButton = webViewLayout.findViewById(R.id.btn_close);
                
                // 设置WebView
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                // Scripts and DOM storage are on for normal pages, and file access and file-URL
                // cross-origin access are off, while content: URLs stay allowed.
                webSettings.setAllowFileAccess(false);
                webSettings.setAllowContentAccess(true);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Log.i("WebView", "Page finished loading: " + url);
                        // 如果页面加载成功，重置重试计数. A failed load finishes too, and keeps its count.
                        if (!loadFailed) {
                            retryCount = 0;
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Each new load clears the failure flag, so a later successful finish
                        // resets retryCount.
                        loadFailed = false;
                        Log.i("WebView", "Page started loading: " + url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.e("WebView", "Error: " + description + ", Code: " + errorCode + ", URL: " + failingUrl);
                        loadFailed = true;
                        
                        // 实现重试机制
                        if (retryCount < MAX_RETRIES) {
                            // The first three errors each schedule a reload one second later,
                            // raising retryCount to 1, 2 and 3. A fourth error before any
                            // successful finish skips this branch and shows the error page.
                            retryCount++;
                            Log.i("WebView", "Retrying... Attempt " + retryCount);
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reloads the URL that failed, which may differ from finalUrl
                                    // after a redirect or a followed link.
                                    view.loadUrl(failingUrl);
                                }
                            }, 1000); // 延迟1秒后重试
                            return;
                        }

                        // 显示错误页面
                        String errorHtml = String.format(
                            "<html><body style='text-align:center;padding-top:50px;'>" +
                            "<h2 style='color:#666;'>页面加载失败</h2>" +
                            "<p style='color:#999;'>%s</p>" +
                            "<button onclick='window.location.reload()' style='margin-top:20px;padding:10px 20px;"+
                            "background-color:#4CAF50;color:white;border:none;border-radius:4px;cursor:pointer;'>"+
                            "重新加载</button>"+
                            "</body></html>", description);
                        // Base64 lets loadData carry the non-ASCII text and characters such as %
                        // and # without percent-escaping.
                        view.loadData(Base64.encodeToString(errorHtml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
                    }
                    
                    // Returns true only when an intent for one of the four listed schemes was
                    // started. Any other URL, or a failed startActivity, returns false, so the
                    // WebView loads it itself.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // 处理特殊URL方案
                        if (url.startsWith("tel:") || 
                            url.startsWith("mailto:") || 
                            url.startsWith("geo:") ||
                            url.startsWith("whatsapp:")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                activity.startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                Log.e("WebView", "Error handling URL scheme: " + e.getMessage());
                                return false;
                            }
                        }
                        return false;
                    }
                });

                // 设置WebView的缩放控制
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);

                try {
                    webView.loadUrl(finalUrl);
                } catch (Exception e) {
                    // If loadUrl throws, the same error page is shown with the exception message,
                    // and the overlay is still added below.
                    Log.e("WebView", "Error loading URL: " + e.getMessage());
                    // 显示错误消息在WebView中
                    String errorHtml = String.format(
                        "<html><body style='text-align:center;padding-top:50px;'>" +
                        "<h2 style='color:#666;'>页面加载失败</h2>" +
                        "<p style='color:#999;'>%s</p>" +
                        "<button onclick='window.location.reload()' style='margin-top:20px;padding:10px 20px;"+
                        "background-color:#4CAF50;color:white;border:none;border-radius:4px;cursor:pointer;'>"+
                        "重新加载</button>"+
                        "</body></html>", e.getMessage());
                    webView.loadData(Base64.encodeToString(errorHtml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
                }

                // Adds the overlay above the activity's existing content. Each openWebView call
                // adds another overlay with its own WebView.
                activity.addContentView(webViewLayout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // The layout is detached from its parent before destroy(), so the WebView is out
                // of the view hierarchy when it is torn down.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remove the WebView layout from the activity
                        ((ViewGroup) webViewLayout.getParent()).removeView(webViewLayout);
                        webView.destroy();
                    }
                });
            }
        });
    }
}
