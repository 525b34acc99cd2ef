/*
 * Static helpers for display and data work: formatting durations, file sizes and audience counts
 * as text, dp conversion, toasts and keyboard control, reading a file or an asset into a string,
 * network and device queries, and text with an inline image. The only shared state is cachedCode,
 * which getCachedCode fills once per process from an asset. The count and image helpers read
 * resources through SdkBootstrap.app, so that must be set before they run.
 */
package tv.miroro.recordsdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.customview.view.BitmapDrawableView;

public class CommonUtils {

    /**
     * Null until the first getCachedCode call; after that it is returned unchanged and never
     * re-read.
     */
    private static String cachedCode = null;
    /**
     * 参数为秒数
     */
    public static String formatDuration(long duration_s) {
        // Zero returns the minute form at once; any other value under an hour reaches the same
        // shape through the split below.
        if (duration_s == 0) {
            return "00:00";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("");

        long hour = duration_s / (60 * 60);
        if (hour < 10) {
            sb.append("0" + hour);
        } else {
            sb.append(hour + "");
        }
        sb.append(":");

        long min = (duration_s % (3600)) / 60;
        if (min < 10) {
            sb.append("0" + min);
        } else {
            sb.append(min + "");
        }
        sb.append(":");

        long second = (duration_s % (3600)) % 60;
        if (second < 10) {
            sb.append("0" + second);
        } else {
            sb.append(second + "");
        }

        String duration = sb.toString();
        String[] split = duration.split(":");
        if (split[0].equals("00")) {
            duration = split[1] + ":" + split[2];
        }
        return duration;
    }

    /**
     * Truncates the scaled value toward zero, so 1.5 dp at density 1.0 yields 1 px.
     */
    public static int dpToPx(float dpValue, Resources res) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                res.getDisplayMetrics());
    }

    /**
     * Uses the long duration; Toast needs a thread with a Looper, normally the main thread.
     */
    public static final void showToast(Context ctx, final String msg) {
        Toast.makeText(ctx, msg,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing unless the input method manager reports itself active; the container only
     * supplies the context and window token.
     */
    public static void hideKeyboard(View container) {
        InputMethodManager manager =
                (InputMethodManager) container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager.isActive()) {
            manager.hideSoftInputFromWindow(container.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Flips the soft keyboard between shown and hidden; no view or window token is needed.
     */
    public static void toggleKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 读取文件内容为字符串，读取失败时返回null
     *
     * @param filePath String
     * @return String
     */
    public static String readFileToString(String filePath) {
        byte[] buffer = null;
        InputStream input;
        File file;
        String retStr = null;

        if (null != filePath) {
            file = new File(filePath);
            if (null != file) {
                if (file.exists()) {
                    input = null;
                    try {
                        input = new FileInputStream(file);
                        if (null != input) {
                            buffer = new byte[input.available()];
                            input.read(buffer);
                            input.close();
                        }
                    } catch (Exception e) {
                        if (null != input) {
                            try {
                                input.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        if (null != buffer) {
            retStr = new String(buffer);
        }

        return retStr;
    }

    /**
     * True when any network reported by the connectivity service is CONNECTED; a missing service
     * or a null list gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {

            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Appends a trailing space and replaces it with the bitmap, drawn as a square of
     * csrec_gift_w_h pixels, so the image sits right after the text.
     */
    public static SpannableStringBuilder appendImageText(String str, Bitmap bitmap) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(str);
        builder.append(" ");

        Drawable drawable = new BitmapDrawableView(bitmap);
        int giftSize = SdkBootstrap.app.getResources().getDimensionPixelSize(R.dimen.csrec_gift_w_h);
        drawable.setBounds(0, 0, giftSize, giftSize);

        // The span covers only the last character, the space appended above; the exclusive flags
        // keep text inserted at either edge outside the image.
        builder.setSpan(new ImageSpan(drawable), builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static String getAppVersionName(Context context) {
        String appVersionName = "1.0.3.4040";
        try{
            // 读取的版本号不使用，始终返回固定的内部版本号
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
        }catch(Exception e){
        }
        return appVersionName;
    }

    /**
     * Returns whatever the telephony service reports as the device id; the platform requires the
     * phone-state permission for this call.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Formats bytes as megabytes below 1000 MB and as gigabytes above, keeping the first three
     * characters of the float text so values truncate rather than round: 1572864 gives 1.5M, 12.34
     * MB gives 12. and then 12M, and 1500 MB gives 1.4G.
     */
    public static String formatFileSize(long file_len) {
        String file_len_str = "";
        float file_len_mb = file_len / 1024f / 1024f;
        if (file_len_mb < 1000) {
            // Below 0.001 the float text turns to E notation, so such sizes give "0.0M".
            file_len_str = String.valueOf(file_len_mb < 0.001f ? 0f : file_len_mb).substring(0, 3);
            // A trailing dot means the integer part had two digits; removing it avoids text such
            // as 12.M.
            if (file_len_str.endsWith(".")) {
                file_len_str = file_len_str.replace(".", "") + "M";
            } else {
                file_len_str += "M";
            }

        } else {
            float f = file_len_mb / 1024f;
            file_len_str = String.valueOf(f).substring(0, 3);
            if (file_len_str.endsWith(".")) {
                file_len_str = file_len_str.replace(".", "") + "G";
            } else {
                file_len_str += "G";
            }

        }
        return file_len_str;

    }

    /**
     * Treats the literal text null the same as an empty or null string.
     */
    public static boolean isEmptyOrNull(String str) {
        return TextUtils.isEmpty(str) || str.equals("null");
    }

    /**
     * Type 1 shorthand, using ten-thousand and hundred-million units.
     */
    public static String formatCountShort(String count_str) {
        return formatCount(count_str, 1);
    }

    /**
     * 人数格式化
     *
     * @param count_str 人数字符串，无法解析时原样返回
     * @param type      1：1万以上 xx.x万，1亿以上 xx.x亿；2：1百万以上 xx.x百万，1亿以上 xx.x亿；其余原样输出
     * @return 格式化后的字符串
     */
    public static String formatCount(String count_str, int type) {
        long count = 0;
        try {
            count = Long.parseLong(count_str);
        } catch (NumberFormatException e) {
            // Non-numeric, null or out-of-range text is returned untouched.
            return count_str;
        }
        // One optional decimal with DecimalFormat's default half-even rounding: with type 1, 12345
        // becomes 1.2 plus the csrec_str_wan text and 150000000 becomes 1.5 plus csrec_str_yi;
        // with type 2, 2500000 becomes 2.5 plus csrec_str_bai_wan.
        DecimalFormat df = new DecimalFormat("#.#");
        // Other type values and counts below the first threshold fall through with the original
        // string, so input such as 0099 keeps its leading zeros.
        switch (type) {
            case 1:
                if (count >= 100000000.0f) {
                    count_str = df.format(count / 100000000.0f) + SdkBootstrap.app.getString(R.string.csrec_str_yi);
                } else if (count >= 10000.0f) {
                    count_str = df.format(count / 10000.0f) + SdkBootstrap.app.getString(R.string.csrec_str_wan);
                }
                break;
            case 2:
                if (count >= 100000000.0f) {
                    count_str = df.format(count / 100000000.0f) + SdkBootstrap.app.getString(R.string.csrec_str_yi);
                } else if (count >= 1000000.0f) {
                    count_str = df.format(count / 1000000.0f) + SdkBootstrap.app.getString(R.string.csrec_str_bai_wan);//百万
                }
                break;
        }
        return count_str;
    }

    public static String defaultValue = null;
    /**
     * 读取assets/code.kas的内容并缓存，读取不到时为"100"
     *
     * @param context 为null时使用应用的Context
     * @return 缓存的内容
     */
    public static String getCachedCode(Context context) {
        if (cachedCode != null) {
            return cachedCode;
        }
        // When context is null, SdkBootstrap.app must already be set or this dereference throws.
        Context ctx = context != null ? context : SdkBootstrap.app.getApplicationContext();
        // The fallback is cached before any read, so a missing asset or a failed read leaves 100
        // as the permanent value and later calls never retry.
        cachedCode = "100";
        if (ctx == null) {
            return cachedCode;
        }
        AssetManager am = ctx.getAssets();
        if (am == null) {
            return cachedCode;
        }

        byte[] buffer = null;
        InputStream input = null;
        try {
            input = am.open("code.kas");
            if (null != input) {
                // Reads once into a buffer sized by available(); the text is decoded with the
                // platform default charset and not trimmed, so a trailing newline in the asset
                // stays in the value.
                buffer = new byte[input.available()];
                input.read(buffer);
                input.close();
            }
        } catch (Exception e) {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        if (null != buffer) {
            cachedCode = new String(buffer);
        }
        return cachedCode;
    }


}
