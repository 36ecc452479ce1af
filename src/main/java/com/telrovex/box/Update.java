/*
 * Handles in-app upgrades: poll rate-limits cloud version checks with a timestamp kept in Store,
 * prompt passes the returned Api.Ver fields to UpdateActivity as intent extras, and install hands
 * a downloaded APK to the system installer. dir and apkFile fix one shared download path under the
 * app's external files directory.
 */
package com.telrovex.box;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/** 一键升级：轮询版本、下载安装包、拉起系统安装器。 */
public class Update {

    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000, kept in long arithmetic by the
     * 6L.
     */
    public static final long CHECK_MS = 6L * 60 * 60 * 1000; // 6小时

    public static File dir(Context ctx) {
        File d = new File(ctx.getExternalFilesDir(null), "update");
        // Creates the folder on first use so callers can write into it directly.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File apkFile(Context ctx) { return new File(dir(ctx), "libaitong.apk"); }

    /** 查询云端版本（force=false 时受 6 小时间隔限制）。 */
    public static Api.Ver poll(Context ctx, boolean force) {
        Store store = new Store(ctx);
        long now = System.currentTimeMillis();
        // Unforced checks return null with no network call; e.g. a check stored at 1,000,000 ms
        // blocks until now reaches 22,600,000.
        if (!force && now - store.updateCheckAt() < CHECK_MS) return null;
        // The timestamp is saved before the request, so a failed lookup still starts a new
        // six-hour wait.
        store.setUpdateCheckAt(now);
        return Api.latestVersion();
    }

    /** 拉起升级提示页（强更提示 + 自动下载 + 安装）。 */
    public static void prompt(Context ctx, Api.Ver v) {
        Intent it = new Intent(ctx, UpdateActivity.class);
        it.putExtra("code", v.code);
        it.putExtra("name", v.name);
        it.putExtra("url", v.url);
        it.putExtra("note", v.note);
        it.putExtra("size", v.size);
        // NEW_TASK is needed when ctx is not an Activity, such as an application or service
        // context.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(it); } catch (Exception e) {
            Log.w("LBT", "无法打开升级页: " + e.getMessage());
        }
    }

    /** 启动系统安装器（Android 7+ 走 FileProvider）。 */
    public static void install(Context ctx, File apk) {
        try {
            Uri uri;
            // API 24 and above reject file URIs passed to other apps, so a content URI from
            // ApkProvider is used there.
            if (Build.VERSION.SDK_INT >= 24) {
                uri = ApkProvider.uriFor(apk);
            } else {
                uri = Uri.fromFile(apk);
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(ctx, "无法启动安装程序，请检查系统是否允许安装应用", Toast.LENGTH_LONG).show();
        }
    }
}
