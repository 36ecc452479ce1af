/*
 * Shows a code-built upgrade screen, downloads the APK on a background thread, and hands it to
 * Update.install once it passes size and signer checks. The worker posts progress and results back
 * through runOnUiThread, because views may only be touched on the UI thread. The bar, percent and
 * hint fields are created in onCreate before the thread starts, and the cancelled flag set by the
 * back key tells the worker to drop its results. Only the back key leaves the screen.
 */
package com.telrovex.box;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 强更升级页：发现新版本时叠层，自动下载安装包，下载完成后拉起系统安装器。
 * 强更无跳过按钮，用户需完成安装并重开。
 */
public class UpdateActivity extends Activity {

    private TextView percent, hint;
    private ProgressBar bar;
    /**
     * volatile so the worker thread sees the write made by onKeyDown on the UI thread.
     */
    private volatile boolean cancelled = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Extras mirror those put by Update.prompt; a missing code or size reads as 0, and a size
        // of 0 disables the size check below.
        final int code = getIntent().getIntExtra("code", 0);
        final String name = getIntent().getStringExtra("name");
        final String url = getIntent().getStringExtra("url");
        final String note = getIntent().getStringExtra("note");
        final long size = getIntent().getLongExtra("size", 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xF20E2A1F);
        int m = dp(80), mv = dp(40);
        root.setPadding(m, mv, m, mv);

        TextView ti = new TextView(this);
        ti.setText("发 现 新 版 本");
        ti.setTextSize(38);
        ti.setTextColor(0xFFD9B26A);
        ti.setLetterSpacing(0.12f);
        ti.setGravity(Gravity.CENTER);
        root.addView(ti);

        TextView ver = new TextView(this);
        // Prefers the version name; e.g. name "2.7" shows v2.7, while an empty name with code 31
        // shows v31.
        String vtxt = (name == null || name.isEmpty()) ? ("v" + code) : ("v" + name);
        ver.setText(vtxt + "　当前 v" + BuildConfig.VERSION_NAME);
        ver.setTextSize(22);
        ver.setTextColor(0xFFE6D3A3);
        ver.setGravity(Gravity.CENTER);
        ver.setPadding(0, dp(10), 0, 0);
        root.addView(ver);

        // Notes appear only when non-blank, trimmed and capped at three lines.
        if (note != null && !note.trim().isEmpty()) {
            TextView nt = new TextView(this);
            nt.setText(note.trim());
            nt.setTextSize(18);
            nt.setTextColor(0xFF9FB5A9);
            nt.setGravity(Gravity.CENTER);
            nt.setPadding(0, dp(12), 0, 0);
            nt.setMaxLines(3);
            root.addView(nt);
        }

        // Horizontal style gives a determinate bar; with max 100 its progress equals the shown
        // percent.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(8));
        lp.topMargin = dp(34);
        bar.setLayoutParams(lp);
        bar.setMax(100);
        bar.setProgress(0);
        root.addView(bar);

        percent = new TextView(this);
        percent.setText("正在下载 0%");
        percent.setTextSize(20);
        percent.setTextColor(0xFF7E9A8C);
        percent.setGravity(Gravity.CENTER);
        percent.setPadding(0, dp(14), 0, 0);
        root.addView(percent);

        hint = new TextView(this);
        hint.setText("下载完成后会自动打开安装界面\n请用遥控器选择「安装」，安装完成后重新打开即可");
        hint.setTextSize(17);
        hint.setTextColor(0xFF6E8578);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(26), 0, 0);
        root.addView(hint);

        setContentView(root);

        // Without a URL the screen stays up with an error hint and no download thread starts.
        if (url == null || url.isEmpty()) {
            hint.setText("升级地址无效");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // Always the fixed path from Update.apkFile.
                final File apk = Update.apkFile(UpdateActivity.this);
                try {
                    long got = Net.download(url, apk, new Net.Progress() {
                        public void onProgress(final long done, final long total) {
                            // An unknown total (0 or negative) shows 0%; otherwise integer
                            // percent, e.g. 3,500,000 of 10,000,000 bytes gives 35. done * 100 is
                            // computed in long before the cast.
                            final int p = total > 0 ? (int) (done * 100 / total) : 0;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    bar.setProgress(p);
                                    percent.setText("正在下载 " + p + "%");
                                }
                            });
                        }
                    });
                    // After a back press the activity has finished, so the result is dropped.
                    if (cancelled) return;
                    // Size is checked only when the server supplied one; got is the byte count
                    // returned by Net.download.
                    if (size > 0 && got != size) {
                        throw new Exception("文件大小不一致（" + got + "/" + size + "）");
                    }
                    // Rejects an APK that is not this package or is signed by different
                    // certificates than the installed app.
                    if (!sameSigner(apk)) {
                        throw new Exception("安装包签名校验失败");
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            bar.setProgress(100);
                            percent.setText("下载完成，正在打开安装程序…");
                            Update.install(UpdateActivity.this, apk);
                        }
                    });
                } catch (final Exception e) {
                    // Failures, including the size and signature exceptions thrown above, show
                    // their message in red; this activity does not retry.
                    if (cancelled) return;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            percent.setTextColor(0xFFE8A0A0);
                            percent.setText("下载失败：" + e.getMessage());
                            hint.setText("按 [返回] 退出，稍后会自动重试");
                        }
                    });
                }
            }
        }).start();
    }

    public boolean onKeyDown(int kc, KeyEvent e) {
        // Back sets cancelled before finishing so the worker skips its UI updates; nothing here
        // stops the download call itself.
        if (kc == KeyEvent.KEYCODE_BACK) { cancelled = true; finish(); return true; }
        return super.onKeyDown(kc, e);
    }

    /**
     * Compares both signer lists as sets, so order and duplicates do not matter; any missing
     * archive or signature data returns false.
     */
    private boolean sameSigner(File apk) throws Exception {
        PackageManager pm = getPackageManager();
        PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo returns null for an unreadable or corrupt archive, which counts as
        // a failed check.
        if (a == null || a.signatures == null || a.signatures.length == 0) return false;
        if (!getPackageName().equals(a.packageName)) return false;
        PackageInfo s = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        if (s.signatures == null || s.signatures.length == 0) return false;
        return new HashSet<Signature>(Arrays.asList(a.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(s.signatures)));
    }

    /**
     * Converts density-independent pixels to whole pixels for this screen, truncating; e.g. 80 dp
     * at density 2.0 is 160 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }
}
