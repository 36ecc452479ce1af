/*
 * Builds a full-screen panel in code with a title, a description, a support QR code card, a short
 * device code and a key tip, choosing texts from the "expired" and "activate" intent extras. The
 * centre or Enter key opens UnlockActivity for a result. An OK result from it is passed back to
 * this screen's caller, and the screen closes. On the expired screen, Back is swallowed, so the
 * user cannot leave it without activating.
 */
package com.telrovex.box;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

/** 换绑 / 到期换绑：本机码 + 客服二维码 + 扫码添加提示；回车打开激活码输入页。 */
public class RebindActivity extends Activity {

    /**
     * Read from the "expired" extra; it picks the texts and makes onKeyDown ignore Back.
     */
    private boolean expired   = false;
    /**
     * Only changes the title and description, and expired wins over it in both.
     */
    private boolean activateMode = false;
    /**
     * Read once in onCreate and shown only in the activate-mode description.
     */
    private int daysLeft      = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        expired      = getIntent().getBooleanExtra("expired", false);
        activateMode = getIntent().getBooleanExtra("activate", false);
        daysLeft     = new Store(this).trialDaysLeft();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xF20E2A1F); root.setPadding(dp(60), dp(30), dp(60), dp(30));

        // 标题
        TextView title = new TextView(this);
        // Precedence is expired, then activate, then the default rebind text, the same order as
        // the description below.
        title.setText(expired ? "试 用 已 结 束"
            : activateMode ? "开 通 家 庭 版" : "更 换 清 真 寺");
        title.setTextSize(40); title.setTextColor(0xFFD9B26A); title.setGravity(Gravity.CENTER);
        root.addView(title);

        // 说明
        TextView desc = new TextView(this);
        if (expired) {
            desc.setText("30 天免费试用已结束\n扫码添加客服，99 元永久开通");
        } else if (activateMode) {
            desc.setText("扫码添加客服开通家庭版\n试用剩余 " + daysLeft + " 天");
        } else {
            desc.setText("家庭版选定清真寺后即锁定\n换绑请扫码添加客服，付费后获取授权码");
        }
        desc.setTextSize(22); desc.setTextColor(0xFF9DB5A8); desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(dp(6), 1f);
        root.addView(desc, lp(dp(18)));

        // 二维码（白底圆角卡片）
        LinearLayout qrBox = new LinearLayout(this);
        qrBox.setOrientation(LinearLayout.VERTICAL); qrBox.setGravity(Gravity.CENTER);
        GradientDrawable qbg = new GradientDrawable();
        qbg.setColor(0xFFFFFFFF); qbg.setCornerRadius(dp(14));
        qrBox.setBackground(qbg); qrBox.setPadding(dp(14), dp(14), dp(14), dp(14));
        // When no image loads, a text placeholder of the same 230x230 size fills the card so the
        // layout does not shift.
        Bitmap bmp = loadQr();
        if (bmp != null) {
            ImageView iv = new ImageView(this); iv.setImageBitmap(bmp);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qrBox.addView(iv, new LinearLayout.LayoutParams(dp(230), dp(230)));
        } else {
            TextView ph = new TextView(this);
            ph.setText("客服二维码\n未设置"); ph.setTextSize(20); ph.setTextColor(0xFF6B7B72); ph.setGravity(Gravity.CENTER);
            qrBox.addView(ph, new LinearLayout.LayoutParams(dp(230), dp(230)));
        }
        root.addView(qrBox, lp(dp(16)));

        // 本机码
        TextView did = new TextView(this);
        // Shows only the last six characters of BoxApp.deviceId in upper case; see tail.
        did.setText("本机码  " + tail(BoxApp.deviceId));
        did.setTextSize(20); did.setTextColor(0xFFD9B26A); did.setLetterSpacing(0.08f); did.setGravity(Gravity.CENTER);
        root.addView(did, lp(dp(10)));

        // 底部提示
        TextView tip = new TextView(this);
        tip.setText(expired
            ? "开通后按 [确定] 输入激活码"
            : "已有授权码？按 [确定] 输入");
        tip.setTextSize(19); tip.setTextColor(0xFF7E9A8C); tip.setGravity(Gravity.CENTER);
        root.addView(tip, lp(dp(12)));

        // None of the child views is focusable, so the root takes focus itself.
        root.setFocusableInTouchMode(true); root.requestFocus();
        setContentView(root);
    }

    private Bitmap loadQr() {
        // Names are tried in this order, and the first file that Media.find returns and
        // BitmapFactory can decode wins; a found but undecodable file moves on to the next name.
        for (String n : new String[]{"qr_service.png", "qr_service.jpg", "qr.png"}) {
            File f = Media.find(this, n);
            if (f != null) { Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bm != null) return bm; }
        }
        // Falls back to the bundled asset; a missing asset throws and yields null, and
        // decodeStream may also return null.
        try { InputStream in = getAssets().open("qr_service.png"); Bitmap bm = BitmapFactory.decodeStream(in); in.close(); return bm; }
        catch (Exception e) { return null; }
    }

    @Override public boolean onKeyDown(int k, KeyEvent e) {
        if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
            // Request code 200 is what onActivityResult checks; "activate" is always true here,
            // and the current expired flag is forwarded.
            startActivityForResult(
                new Intent(this, UnlockActivity.class)
                    .putExtra("activate", true).putExtra("expired", expired), 200);
            return true;
        }
        if (k == KeyEvent.KEYCODE_BACK) {
            // Back is consumed in both cases, but only a non-expired screen closes.
            if (!expired) finish();
            return true;            // 到期页不允许返回
        }
        return super.onKeyDown(k, e);
    }

    @Override protected void onActivityResult(int rc, int res, Intent d) {
        super.onActivityResult(rc, res, d);
        // Forwards success to whoever started this screen for a result, such as SetupActivity with
        // request 100; any other result leaves this screen open.
        if (rc == 200 && res == RESULT_OK) { setResult(RESULT_OK); finish(); }
    }

    /**
     * Example: "ab12cd34" (8 chars) gives substring(2) = "12CD34"; an id shorter than six is shown
     * whole; null gives "".
     */
    private static String tail(String id) {
        if (id == null) return "";
        return id.substring(Math.max(0, id.length() - 6)).toUpperCase();
    }

    /**
     * Wrap-content params centred horizontally, with the given top margin as spacing between
     * stacked views.
     */
    private LinearLayout.LayoutParams lp(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top; lp.gravity = Gravity.CENTER_HORIZONTAL; return lp;
    }
    /**
     * Rounds to the nearest pixel: dp(14) at density 1.5 is 21 + 0.5 = 21.5, which truncates to
     * 21.
     */
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
}
