/*
 * A full-screen, D-pad-driven keypad for entering a 6-digit code. The code is sent either to
 * Api.activate, which marks the Store licensed, or to Api.unlock for changing the mosque. Intent
 * extras choose the mode and its text. "expired" also blocks BACK, so the screen cannot be left
 * without a valid code. Key presses from the hardware keys or on-screen clicks all go through
 * press(). That method edits the code buffer and calls submit(). submit() verifies on a background
 * thread, with a busy flag blocking input until the UI thread gets the result.
 */
package com.telrovex.box;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 授权码/激活码输入界面。数字键盘 + 删除/确定；满 6 位自动提交，验证失败清空重填。 */
public class UnlockActivity extends Activity {
    /**
     * Index layout of the 3×4 grid: 0–8 are digits 1–9, 9 is delete, 10 is digit 0, 11 is confirm.
     * press() and onKeyDown depend on these positions.
     */
    private static final String[] LABELS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "删", "0", "确定"};
    private final TextView[] keys = new TextView[12];
    /**
     * Index 10 is the "0" key, so focus starts on the zero digit.
     */
    private int focus = 10;                      // 焦点默认在 0
    private final StringBuilder code = new StringBuilder();
    /**
     * busy is true from submit until the result reaches the UI thread; press() ignores all input
     * while it is set.
     */
    private TextView display, msg; private LinearLayout grid; private int mosqueId; private boolean busy = false;
    private boolean expired = false;    // 试用到期：BACK 无效，必须输码升级

    private boolean activate = false;   // activate=true → 激活为家庭版（Api.activate）
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        mosqueId = new Store(this).mosqueId();
        activate = getIntent().getBooleanExtra("activate", false);
        expired = getIntent().getBooleanExtra("expired", false);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xF20E2A1F); root.setPadding(dp(60), dp(40), dp(60), dp(40));
        // expired takes precedence over activate when choosing the title; the same order applies
        // to the hint.
        TextView t = new TextView(this); t.setText(expired ? "试 用 已 结 束" : (activate ? "激 活 家 庭 版" : "更 换 清 真 寺"));
        t.setTextSize(40); t.setTextColor(0xFFD9B26A); t.setGravity(Gravity.CENTER); root.addView(t);
        TextView hint = new TextView(this);
        // The device code shown is the last six characters of BoxApp.deviceId; Math.max keeps
        // substring valid when the id is shorter than six.
        if (expired) hint.setText("30 天试用已结束 · 99 元永久开通\n联系客服并提供本机码：" + BoxApp.deviceId.substring(Math.max(0, BoxApp.deviceId.length() - 6)));
        else if (activate) hint.setText("输入购买后获得的 6 位激活码（本机码 " + BoxApp.deviceId.substring(Math.max(0, BoxApp.deviceId.length() - 6)) + "）");
        else hint.setText("更换前需要输入管理员下发的 6 位授权码");
        hint.setTextSize(22); hint.setTextColor(0xFF7E9A8C); hint.setGravity(Gravity.CENTER); root.addView(hint, lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(14), 0, 0));
        display = new TextView(this); display.setTextSize(52); display.setTextColor(0xFFF3EFE3); display.setGravity(Gravity.CENTER); display.setLetterSpacing(0.25f);
        root.addView(display, lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(18), 0, 0));
        msg = new TextView(this); msg.setTextSize(22); msg.setTextColor(0xFFE8A0A0); msg.setGravity(Gravity.CENTER);
        root.addView(msg, lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(10), 0, 0));
        grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL);
        for (int r = 0; r < 3; r++) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 4; c++) {
                // Row r, column c maps to index r*4+c, so row 2 holds 9, 10 and 11 (delete, 0,
                // confirm).
                final int i = r * 4 + c;
                TextView k = new TextView(this); k.setText(LABELS[i]); k.setTextSize(i == 11 ? 30 : 36);
                k.setGravity(Gravity.CENTER); k.setFocusable(true); k.setTag(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(76), 1f); lp.setMargins(dp(8), dp(8), dp(8), dp(8)); k.setLayoutParams(lp);
                // Each key restyles itself on focus change, so the highlight follows whichever key
                // holds focus.
                k.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { styleKey((TextView) v, f); } });
                // The grid index is stored in the tag, so one click path reaches press() with the
                // same index the D-pad uses.
                k.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { press((Integer) v.getTag()); } });
                row.addView(k); keys[i] = k;
            }
            grid.addView(row);
        }
        root.addView(grid, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(20), 0, 0));
        TextView tip = new TextView(this); tip.setText("方向键选择 · [确定] 输入 · [返回] 取消"); tip.setTextSize(20); tip.setTextColor(0xFF5F7A6C); tip.setGravity(Gravity.CENTER);
        // refresh() draws the six empty slots before the first key takes focus and gets its
        // focused style.
        root.addView(tip); setContentView(root); refresh(); keys[focus].requestFocus();
    }
    private LinearLayout.LayoutParams lp(int w, int h, int l, int t, int r, int b) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h); p.setMargins(l, t, r, b); return p; }
    /**
     * Focused keys get a 2dp gold border and brighter fill; unfocused keys get a 1px faint border.
     */
    private void styleKey(TextView k, boolean f) {
        GradientDrawable gd = new GradientDrawable(); gd.setCornerRadius(dp(10));
        gd.setColor(f ? 0x33D9B26A : 0x1AD9B26A);
        gd.setStroke(f ? dp(2) : 1, f ? 0xFFD9B26A : 0x33D9B26A);
        k.setBackground(gd); k.setTextColor(f ? 0xFFD9B26A : 0xFFC8D6CC);
    }
    private void refresh() {
        StringBuilder sb = new StringBuilder();
        // With "47" entered, the display reads "4 7 · · · ·", always six slots separated by
        // spaces.
        for (int i = 0; i < 6; i++) { sb.append(i < code.length() ? code.charAt(i) : '·'); if (i < 5) sb.append(' '); }
        display.setText(sb.toString());
    }
    private void press(int i) {
        if (busy) return; String l = LABELS[i];
        // Deleting from an empty code does nothing but redraw.
        if ("删".equals(l)) { if (code.length() > 0) code.deleteCharAt(code.length() - 1); refresh(); return; }
        if ("确定".equals(l)) { submit(); return; }
        // Digits past six are ignored, and entering the sixth digit submits immediately without
        // pressing confirm.
        if (code.length() < 6) { code.append(l); refresh(); if (code.length() == 6) submit(); }
    }
    /** 试用到期时 BACK 无效——必须输码升级。正常可取消。 */
    @Override public void onBackPressed() { if (expired) return; super.onBackPressed(); }

    private void submit() {
        // Confirm with an empty code only shows a prompt; codes of 1–5 digits are still sent for
        // verification.
        if (code.length() == 0) { msg.setText("请先输入授权码"); return; }
        busy = true; msg.setTextColor(0xFF7E9A8C); msg.setText("正在验证…");
        final String c6 = code.toString();
        new Thread(new Runnable() { public void run() {
            String err = null;
            // Any exception from the call counts as failure. Its message decides the text: one
            // containing "403" means a wrong or used code, and anything else means a connection
            // problem.
            try { if (activate) Api.activate(mosqueId, c6); else Api.unlock(mosqueId, c6); }
            catch (Exception e) { String m = e.getMessage() != null ? e.getMessage() : ""; err = m.contains("403") ? (activate ? "激活码不正确或已被使用" : "授权码不正确，请联系管理员") : "无法连接服务器，请稍后再试"; }
            final String fe = err;
            runOnUiThread(new Runnable() { public void run() { busy = false;
                // Only activate mode sets the licence flag. Both modes return RESULT_OK and close
                // on success. On failure the code is cleared for re-entry.
                if (fe == null) { if (activate) new Store(UnlockActivity.this).setLicensed(true); setResult(RESULT_OK); finish(); }
                else { code.setLength(0); refresh(); msg.setTextColor(0xFFE8A0A0); msg.setText(fe); } } });
        } }).start();
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        // BACK is consumed here as well as in onBackPressed, so an expired trial cannot be
        // dismissed from either path.
        if (keyCode == KeyEvent.KEYCODE_BACK && expired) return true;    // 到期不可关闭
        // Number keys map onto grid indices: KEYCODE_5 gives d=5, which becomes index 4, labelled
        // "5". KEYCODE_0 maps to index 10.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) { int d = keyCode - KeyEvent.KEYCODE_0; press(d == 0 ? 10 : d - 1); return true; }
        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_CLEAR) { press(9); return true; }
        // Centre or Enter activates whichever key holds focus, including delete and confirm.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { press(focus); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            boolean down = keyCode == KeyEvent.KEYCODE_DPAD_DOWN, up = keyCode == KeyEvent.KEYCODE_DPAD_UP, left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
            // Moves stay inside the grid. Down from 8 gives min(11, 12) = 11. Left stops at column
            // 0, and right stops at column 3 and at index 11.
            int nf = focus; if (down) nf = Math.min(11, focus + 4); if (up) nf = Math.max(0, focus - 4); if (left) nf = (focus % 4 != 0) ? focus - 1 : focus; if (!up && !down && !left) nf = (focus % 4 != 3 && focus != 11) ? focus + 1 : focus;
            focus = nf; keys[focus].requestFocus(); return true;
        }
        return super.onKeyDown(keyCode, e);
    }
    /**
     * Converts dp to pixels and rounds to the nearest pixel: 10dp at density 1.5 gives 15.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
