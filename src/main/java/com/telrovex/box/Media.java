/*
 * Downloads the media assets the server publishes for a mosqueId and lets callers find those files
 * on disk. sync fetches a manifest through Api.fetch and compares each SPEC slug's ver with the
 * version kept in Store. It downloads changed or missing files into the remote directory via
 * Net.download, and it handles the banner array as a whole using a signature of its versions. find
 * and audio look in the remote directory first, then in the external files directory, and return
 * null when neither holds a non-empty file.
 */
package com.telrovex.box;

import android.content.Context;
import android.util.Log;

import java.io.File;

/** 平台下发的素材（音频/背景/二维码/banner）。
 *  清单 /api/device/assets?mosqueId&device 返回 {slug:{url,ver}}（可包在 assets 里）。
 *  ver 变了或本地文件缺失才下载（版本号存在 Store）；下载失败保留本地旧文件。
 *  取文件优先级：下发 remote/ > 手动放置 getExternalFilesDir(null)/ > 调用方回落内置 res/raw/。 */
public class Media {
    public static final String REMOTE = "remote"; // 下发子目录
    // slug → 下发文件名（adhan/voice5/voice30 音频 mp3；bg/qr 图片 jpg/png）
    public static final String[][] SPEC = {
        {"adhan", "adhan.mp3"},
        {"voice5", "voice5.mp3"},
        {"voice30", "voice30.mp3"},
        {"bg", "bg.jpg"},
        {"qr", "qr.png"},
        {"qr_service", "qr_service.png"},
    };

    public static File remoteDir(Context ctx) {
        File d = new File(ctx.getExternalFilesDir(null), REMOTE);
        // Created on every call so that callers can write into it without their own mkdirs.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File manualDir(Context ctx) { return ctx.getExternalFilesDir(null); }

    /** 按优先级取文件：远程 → 手动 → null（调用方再落 res/raw）。 */
    public static File find(Context ctx, String name) {
        File f = new File(remoteDir(ctx), name);
        // Zero-length files count as absent, so an empty file never hides the fallback location.
        if (f.exists() && f.length() > 0) return f;
        f = new File(manualDir(ctx), name);
        return (f.exists() && f.length() > 0) ? f : null;
    }

    /** 音频：按 find 的优先级找 slug.mp3；没有就返回 null，调用方用内置音频。 */
    public static File audio(Context ctx, String slug) { return find(ctx, slug + ".mp3"); }

    /** 同步平台素材。返回 true=有新文件落地。失败静默（保留旧文件）。 */
    public static boolean sync(Context ctx, int mosqueId) {
        // A non-positive id means no mosque is set; nothing is fetched and false is returned.
        if (mosqueId <= 0) return false;
        boolean changed = false;
        try {
            String body = Api.fetch(Api.BASE + "/api/device/assets?mosqueId=" + mosqueId
                    + "&device=" + Api.enc(BoxApp.deviceId));
            org.json.JSONObject root = new org.json.JSONObject(body);
            org.json.JSONObject map = root.optJSONObject("assets");
            // Accepts the manifest either wrapped in an assets object or as the top-level object.
            if (map == null) map = root;
            Store s = new Store(ctx);
            for (String[] sp : SPEC) {
                String slug = sp[0], name = sp[1];
                org.json.JSONObject a = map.optJSONObject(slug);
                if (a == null) continue;
                String url = a.optString("url", ""), ver = a.optString("ver", "");
                if (url.isEmpty()) continue;
                String have = s.assetVer(slug);
                // 版本没变 且 本地已有文件 → 跳过；文件丢了或版本变了 → 重新下
                File dst = new File(remoteDir(ctx), name);
                // Example: stored ver 3 and manifest ver 3 with the file present means skip; the
                // same version with the file deleted means download again.
                if (ver.equals(have) && dst.exists() && dst.length() > 0) continue;
                try {
                    long n = Net.download(url, dst);
                    // The version is saved only after a successful download, so a failed file is
                    // retried on the next sync.
                    s.setAssetVer(slug, ver);
                    changed = true;
                    Log.i("LBT", "素材已更新 " + slug + " -> " + n + "B");
                } catch (Exception e) {
                    Log.w("LBT", "素材下载失败 " + slug + ": " + e.getMessage()); // 保留旧文件
                }
            }
            // 多合一广告：名录是整体替换，签名变了 → 重下 banner 图按数组顺序落地 banner1..
            org.json.JSONArray banner = map.optJSONArray("banner");
            if (banner != null) {
                String sig = signature(banner);
                // Also redownloads when the number of banner slots on disk differs from the array
                // length, for example three entries but only two files.
                if (!sig.equals(s.assetVer("banner")) || countBanners(ctx) != banner.length()) {
                    boolean ok = true;
                    for (int i = 0; i < banner.length(); i++) {
                        org.json.JSONObject b = banner.optJSONObject(i);
                        if (b == null) continue;
                        String bu = b.optString("url", ""); if (bu.isEmpty()) continue;
                        String ext = bu.toLowerCase().endsWith(".jpg") || bu.toLowerCase().endsWith(".jpeg") ? ".jpg" : ".png";
                        // The slot number follows array position, so a skipped entry leaves its
                        // slot unwritten.
                        File dst = new File(remoteDir(ctx), "banner" + (i + 1) + ext);
                        try { Net.download(bu, dst); } catch (Exception e) { ok = false; Log.w("LBT", "banner 下载失败: " + e.getMessage()); }
                    }
                    // 清掉多余的旧 banner 文件（名录变短时）
                    for (int i = banner.length() + 1; i <= 12; i++) {
                        new File(remoteDir(ctx), "banner" + i + ".png").delete();
                        new File(remoteDir(ctx), "banner" + i + ".jpg").delete();
                    }
                    // A single failed banner keeps the old signature, so the whole set is fetched
                    // again on the next sync.
                    if (ok) { s.setAssetVer("banner", sig); changed = true; }
                }
            }
        } catch (Exception e) {
            Log.w("LBT", "素材清单获取失败: " + e.getMessage()); // 网络抖动，下次再说
        }
        return changed;
    }

    /**
     * Only the ver fields, comma-joined in array order, feed the hash; for example, versions a and
     * b hash the string "a,b,".
     */
    private static String signature(org.json.JSONArray a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            org.json.JSONObject o = a.optJSONObject(i);
            if (o != null) sb.append(o.optString("ver", "")).append(',');
        }
        return String.valueOf(sb.toString().hashCode());
    }

    /**
     * Counts the slots from 1 to 12 that hold either a png or a jpg.
     */
    private static int countBanners(Context ctx) {
        int n = 0; File d = remoteDir(ctx);
        for (int i = 1; i <= 12; i++)
            if (new File(d, "banner" + i + ".png").exists() || new File(d, "banner" + i + ".jpg").exists()) n++;
        return n;
    }
}
