/*
 * Static helpers used across the app: storage paths, remote image URLs in article HTML, deciding
 * image loading from the saved mode and network state, screen brightness, and day/night skinning
 * of views. Both image helpers use the REMOTE_IMAGE pattern, so convertImageSize rewrites exactly
 * the URLs that extractUnprocessedImageLink returns. The skin helpers choose between day and night
 * color resources from a SkinMode.
 */
package com.qualeto.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ImageLoadMode;
import com.qualeto.android.activity.domain.ImageOperator;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    // 远程图片：src以http开头的img标签
    private static final Pattern REMOTE_IMAGE = Pattern.compile("(<img[^>]*\\ssrc=\")(http[^\"]+)\"");

    /**
     * Joins names with '/' and adds no leading or trailing slash, e.g. ('articles', '1001') gives
     * 'articles/1001'; no names gives an empty string.
     */
    public static String filePath(String... names) {
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            builder.append(builder.length() == 0 ? "" : "/").append(name);
        }
        return builder.toString();
    }

    public static File getStorageDirectory(Context context) {
        // Returns a 'qualeto' folder under the app's external files directory, creating any
        // missing folders first so callers can write into it directly.
        File directory = new File(context.getExternalFilesDir(null), "qualeto");
        directory.mkdirs();
        return directory;
    }

    // 例如 a.png 变为 a.png?op=ms&w=480
    public static String imageUrl(String url, ImageOperator operator, int width) {
        // Appends with '&' when the URL already has a query string, otherwise starts one with '?';
        // e.g. 'x.png?v=2' with width 320 becomes 'x.png?v=2&op=<opcode>&w=320'.
        return url + (url.contains("?") ? "&" : "?") + "op=" + operator.getOpcode() + "&w=" + width;
    }

    /**
     * Rewrites every matched img src through imageUrl at the given width. Group 1 keeps the tag
     * text up to the opening quote, the URL is replaced, and the closing quote that the pattern
     * consumed is put back. quoteReplacement is needed because appendReplacement would otherwise
     * read a '$' or a backslash in a URL as a group reference. Only double-quoted src attributes
     * that follow whitespace and start with 'http' (which also covers https) are matched; all
     * other tags pass through unchanged.
     */
    public static String convertImageSize(String html, int width) {
        Matcher matcher = REMOTE_IMAGE.matcher(html);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1)
                    + imageUrl(matcher.group(2), ImageOperator.MOBILE_SMALL, width) + "\""));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    public static Set<String> extractUnprocessedImageLink(String html) {
        // The LinkedHashSet drops repeated URLs and keeps first-seen order, so an image used twice
        // is listed once.
        Set<String> links = new LinkedHashSet<String>();
        Matcher matcher = REMOTE_IMAGE.matcher(html);
        while (matcher.find()) {
            links.add(matcher.group(2));
        }
        return links;
    }

    public static boolean shouldAutoLoadImage(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
        // Reads the saved mode and uses ONLY_WIFI when none is stored. ALWAYS needs any
        // connection, ONLY_WIFI needs Wi-Fi, and any other mode never loads automatically.
        switch (prefHelper.get(ImageLoadMode.class, R.id.image_load_mode, ImageLoadMode.ONLY_WIFI)) {
            case ALWAYS:
                return networkHelper.isConnected();
            case ONLY_WIFI:
                return networkHelper.isWifiConnected();
            default:
                return false;
        }
    }

    /**
     * 列表缩略图与文章图片遵循同一图片加载方式
     */
    public static boolean getLoadThumbnailPolicy(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
        return shouldAutoLoadImage(prefHelper, networkHelper);
    }

    public static <F, T> List<T> transformList(List<F> list, Transformer<F, T> transformer) {
        // Maps each element in order into a list presized to the input, so the result matches the
        // input in size and order; an empty input gives an empty list.
        List<T> result = new ArrayList<T>(list.size());
        for (F from : list) {
            result.add(transformer.transform(from));
        }
        return result;
    }

    public interface Transformer<F, T> {
        T transform(F from);
    }

    /**
     * 保存的亮度，没有保存时取窗口亮度，窗口跟随系统时为0.5
     */
    public static float getScreenBrightness(Window window, PreferencesHelper prefHelper) {
        float current = window.getAttributes().screenBrightness;
        // A negative window value is replaced by 0.5 before it is used as the default, e.g. -1
        // gives 0.5 while 0.8 stays 0.8.
        return prefHelper.get(Float.class, R.id.screen_brightness, current < 0 ? 0.5f : current);
    }

    public static void changeScreenBrightness(Window window, float brightness) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        // Changing the fetched params alone has no effect; setAttributes must be called for the
        // window to apply the new brightness.
        window.setAttributes(lp);
    }

    public static float round(float value, int scale) {
        // new BigDecimal(float) takes the exact binary value before rounding half-up, e.g.
        // round(0.456f, 1) gives 0.5f and round(0.44f, 1) gives 0.4f.
        return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * 夜间模式在界面上盖一层半透明的暗色，日间模式去掉
     */
    public static void coverTranslucentEffect(Activity activity, SkinMode skinMode) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View cover = decor.findViewById(R.id.translucent_cover);
        // The lookup by id means repeated NIGHT calls add only one overlay and DAY removes it; any
        // other mode, or a mode already in place, changes nothing.
        if (skinMode == SkinMode.NIGHT && cover == null) {
            cover = new View(activity);
            cover.setId(R.id.translucent_cover);
            cover.setBackgroundColor(activity.getResources().getColor(R.color.translucent_cover));
            // Added to the decor view at full size so that it covers the whole activity content.
            decor.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (skinMode == SkinMode.DAY && cover != null) {
            decor.removeView(cover);
        }
    }

    public static void updateViewBackgroundResource(View view, int resId) {
        // Padding is saved first because setBackgroundResource can replace it with the new
        // drawable's padding; restoring it keeps the view's layout unchanged.
        int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }

    public static void updateViewBackgroundColor(View view, int dayColorResId, int nightColorResId, SkinMode skinMode) {
        view.setBackgroundColor(view.getResources().getColor(skinMode == SkinMode.NIGHT ? nightColorResId : dayColorResId));
    }

    public static void updateSeekBarSkin(SeekBar seekBar, SkinMode skinMode) {
        // SRC_IN tints the progress drawable with the skin color and keeps its shape.
        seekBar.getProgressDrawable().setColorFilter(seekBar.getResources().getColor(
                skinMode == SkinMode.NIGHT ? R.color.seek_bar_night : R.color.seek_bar_day), PorterDuff.Mode.SRC_IN);
    }
}
