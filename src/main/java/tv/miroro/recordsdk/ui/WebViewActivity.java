/*
 * Shows a web page whose address is the intent's data URI, with an optional title extra, a
 * progress bar and a back button. Links ending in one of the listed file extensions, and any link
 * whose host isn't the API host, go to an external viewer. JavaScript is on and the activity
 * itself is exposed to pages as MiroRoJS: switchView opens further pages, and updateUserInfo
 * stores login data, returns it as the activity result and finishes. onDestroy tears the WebView
 * down.
 */
package tv.miroro.recordsdk.ui;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.api.ApiConfig;
import tv.miroro.recordsdk.datastruct.UserProfile;
import tv.miroro.recordsdk.ui.base.BaseActivity;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.DebugLogger;

public class WebViewActivity extends BaseActivity
{
    private WebView webView;
    private ProgressBar progressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.csrec_webview_activity_layout);
        webView = (WebView)findViewById(R.id.csrec_webview);
        String title = getIntent().getStringExtra("title");
        if(title != null)
        {
            ((TextView)findViewById(R.id.csrec_title)).setText(title);
        }

        progressBar = (ProgressBar)findViewById(R.id.csrec_web_loading);
        // The intent must carry a data URI; without one getData returns null and this line throws.
        String url = getIntent().getData().toString();
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                DebugLogger.logDebug("", " current new progress == " + newProgress);
                // Below 100 the bar is shown and updated; at 100 it hides, and the next load shows
                // it again.
                if(newProgress < 100)
                {
                    if(progressBar.getVisibility() == View.GONE)
                    {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                else if(newProgress >= 100)
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops this WebView from loading the link; false lets it load
                // here. Only the URL's ending is checked, so a file link followed by a query
                // string isn't matched by extension.
                boolean res = false;
                if(url.endsWith(".apk") || url.endsWith(".docx") || url.endsWith(".doc")
                        || url.endsWith(".xls") || url.endsWith(".pdf")
                        || url.endsWith(".rar") || url.endsWith(".zip")
                        || url.endsWith(".png") || url.endsWith(".txt")
                        || !isSdkPage(url))
                {
                    // 下载文件; pages of other sites also open outside, away from MiroRoJS
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    res = true;
                }
                return res;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // the default implementation cancels the load
                super.onReceivedSslError(view, handler, error);
            }
        });
        // Only methods marked @JavascriptInterface on this activity are callable from page scripts
        // under the name MiroRoJS.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.addJavascriptInterface(this, "MiroRoJS");
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        findViewById(R.id.csrec_back_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WebViewActivity.this.onBackPressed();
            }
        });
        // Loading starts after both clients and the interface are installed, so the first page
        // already has them.
        webView.loadUrl(url);
    }

    /**
     * Called from page script on a WebView background thread rather than the UI thread. Only type
     * "innerH5" is handled: previewInfo must be JSON with a "url" field, and a parse failure or
     * missing url leaves url null and opens nothing. A page on the API host opens in a new
     * WebViewActivity, any other in an external viewer, both with the agreement title.
     */
    @JavascriptInterface
    public void switchView(String type, String previewInfo)
    {
        if(type.equals("innerH5"))
        {
            // 打开内部h5页面
            JSONObject obj;
            String url = null;
            try
            {
                obj = new JSONObject(previewInfo);
                if(obj.has("url"))
                {
                    url = obj.getString("url");
                }
            }
            catch (Exception e)
            {
                url = null;
            }
            if (!TextUtils.isEmpty(url))
            {
                Intent intent = isSdkPage(url) ? new Intent(this, WebViewActivity.class) : new Intent(Intent.ACTION_VIEW);
                intent.putExtra("title", getString(R.string.csrec_agreement_web));
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    /**
     * Only pages of the SDK's own server (the API host) are shown here, where MiroRoJS can reach
     * them.
     */
    private boolean isSdkPage(String url)
    {
        // Compares hosts case-insensitively; a URL with no host, such as a relative one, gives
        // null and counts as outside.
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(ApiConfig.apiBaseUrl).getHost());
    }

    /**
     * Called from page script with the user's JSON. Invalid JSON is printed and ignored. A valid
     * object is saved whole as login info, its first roomList entry initialises the room info, and
     * token and nickname are stored; then phoneNum and nickname go back in the RESULT_OK intent
     * and the activity finishes.
     */
    @JavascriptInterface
    public void updateUserInfo(String userInfo)
    {
        // 更新用户信息
        if(!TextUtils.isEmpty(userInfo))
        {
            JSONObject obj = null;
            try
            {
                obj = new JSONObject(userInfo);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            if(obj != null)
            {
                // 更新用户信息
                AppPrefs.getInstance().saveLoginInfo(obj);
                JSONArray roomArray = obj.optJSONArray("roomList");
                if (roomArray != null && roomArray.length() > 0)
                {
                    JSONObject roomInfo = roomArray.optJSONObject(0);
                    UserProfile.getInstance().initRoomInfo(roomInfo);
                }

                // optString returns an empty string for a missing key, so an absent token is saved
                // as empty.
                String token = obj.optString("token");
                String phoneNum = obj.optString("phoneNum");
                String nickName = obj.optString("nickname");

                // 更新token以及用户名字
                AppPrefs.getInstance().setToken(token);
                AppPrefs.getInstance().setNickname(nickName);

                Intent intent = new Intent();
                intent.putExtra("phoneNum", phoneNum);
                intent.putExtra("nickname", nickName);
                setResult(RESULT_OK, intent);

                finish();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(webView != null){
            // Loads an empty URL, drops child views and destroys the WebView before clearing the
            // field.
            webView.loadUrl("");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
