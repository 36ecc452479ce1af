/*
 * Drives one ListView through two flows: a settings menu and a province → city → district → mosque
 * picker. The mode field records which list is shown and decides what a row click and the Back key
 * do. The prov, city and dist fields hold the path chosen so far and feed the Api calls. fetch
 * loads each level on a background thread and uses fetchSeq plus mode to drop stale replies.
 * Placeholder rows for loading, error and empty states ignore clicks. Picking a mosque stores it,
 * syncs, then closes.
 */
package com.telrovex.box;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 设置树：菜单与 省→城→区→寺 选择流程，所有列表共用一个 ListView。
 */
public class SetupActivity extends Activity {
    /**
     * In MODE_MENU each row's Item.id is an action number for onMenu, not a position.
     */
    private static final int MODE_MENU = 0, MODE_PROV = 1, MODE_CITY = 2, MODE_DIST = 3, MODE_MOSQUE = 4;

    private TextView title, subtitle, hint;
    private ListView list;
    private RowAdapter adapter;
    /**
     * Backing list for RowAdapter; setData, its only writer, runs only on the UI thread.
     */
    private final List<Api.Item> data = new ArrayList<>();

    /**
     * Always overwritten in onCreate by showMenu or loadProvinces.
     */
    private int mode = MODE_PROV;
    private int fetchSeq = 0;   // 每次 fetch 加一，只认最后一次请求的响应
    /**
     * Each is cleared when a higher level changes, so a deeper field never keeps a choice made
     * under another parent.
     */
    private String prov = "", city = "", dist = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_setup);
        title = findViewById(R.id.title); subtitle = findViewById(R.id.subtitle);
        hint  = findViewById(R.id.hint);  list = findViewById(R.id.list);
        adapter = new RowAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Guards against a click position outside data after the list was swapped.
                if (pos >= 0 && pos < data.size()) onRow(data.get(pos));
            }
        });
        Store st = new Store(this);
        // A mosque id above 0 means one is already bound.
        if (st.mosqueId() > 0) showMenu();   // 家庭版：直接进设置树
        else loadProvinces();                 // 还没选寺：直接进 省→城→区→寺 流程
    }

    @Override protected void onResume() { super.onResume(); list.requestFocus(); }

    private void onRow(Api.Item it) {
        // Loading, error and empty rows come from one() and do nothing when clicked.
        if (it.placeholder) return;
        switch (mode) {
            case MODE_MENU:   onMenu(it.id); break;
            // Choosing a new province resets city and district before loading that province's
            // cities.
            case MODE_PROV:   prov = it.name; city = ""; dist = ""; loadCities(); break;
            case MODE_CITY:   city = it.name; dist = ""; loadDistricts(); break;
            case MODE_DIST:   dist = it.name; loadMosques(); break;
            case MODE_MOSQUE: pick(it); break;
        }
    }

    private void onMenu(int action) {
        Store st = new Store(this);
        switch (action) {
            case 1: // 更换/选择清真寺
                if (st.mosqueId() <= 0) loadProvinces();   // 第一次：省→城→区→寺
                else startActivityForResult(new Intent(this, RebindActivity.class), 100); // 已绑定：进入换绑页
                break;
            case 2: // 立即同步
                toast("正在同步…");
                // The sync runs off the UI thread; showMenu afterwards redraws the rows, so row 2
                // drops its "未同步" mark once lastSync is set.
                new Thread(new Runnable() { @Override public void run() {
                    final boolean ok = SyncReceiver.syncNow(getApplicationContext());
                    runOnUiThread(new Runnable() { @Override public void run() {
                        toast(ok ? "同步完成" : "同步失败，检查网络");
                        showMenu();
                    }});
                }}).start();
                break;
            case 3: // 试听宣礼音
                startService(new Intent(this, AdhanService.class)
                    .putExtra("prayer", 0).putExtra("stage", Alarms.STAGE_NOW).putExtra("time", "试听"));
                break;
            // Cases 4 to 6 flip one reminder (keys 30, 5 and 0), then reschedule Alarms so pending
            // alarms match, and redraw the status texts.
            case 4: st.setEnable(30, !st.enable30()); Alarms.reschedule(this); showMenu(); break;
            case 5: st.setEnable(5,  !st.enable5());  Alarms.reschedule(this); showMenu(); break;
            case 6: st.setEnable(0,  !st.enableNow()); Alarms.reschedule(this); showMenu(); break;
            case 7: finish(); break;   // 返回主界面
            case 8: // 家庭版授权：已开通显示状态；未开通跳到激活页
                if (st.licensed()) toast("已永久开通，感谢支持");
                else startActivity(new Intent(this, RebindActivity.class).putExtra("activate", true));
                break;
            case 9: // 检查更新
                toast("正在检查更新…");
                new Thread(new Runnable() { @Override public void run() {
                    // A null result from Update.poll is treated as "already latest".
                    final Api.Ver v = Update.poll(getApplicationContext(), true);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if (v == null) toast("已是最新版本 v" + BuildConfig.VERSION_NAME);
                        else Update.prompt(SetupActivity.this, v);
                    }});
                }}).start();
                break;
            case 10: // 自动维护：定时重启
                // The toggle is saved before Maintain.scheduleDaily runs, and the toast reads the
                // new value.
                st.setAutoMaintain(!st.autoMaintain()); Maintain.scheduleDaily(this); showMenu();
                toast(st.autoMaintain() ? "已开启：每天凌晨自动重启，卡死时自动恢复" : "已关闭自动重启"); break;
        }
    }

    @Override protected void onActivityResult(int rc, int res, Intent d) {
        super.onActivityResult(rc, res, d);
        // Only a successful rebind reopens the picker; cancelling keeps the menu.
        if (rc == 100 && res == RESULT_OK) { loadProvinces(); }   // 换绑成功 → 省→城→区→寺
    }

    // ===================== 页面 =====================
    private void showMenu() {
        mode = MODE_MENU;
        Store st = new Store(this);
        title.setText("设置 · 家庭版");
        subtitle.setText(st.mosqueName().isEmpty() ? "未选择清真寺" : st.mosqueName());
        hint.setText("方向键选择 · [确定] 进入 · [返回] 回主界面");
        List<Api.Item> m = new ArrayList<>();
        // Ids are action numbers in display order except 7, which is listed last so "back" ends
        // the menu.
        m.add(row(1, "更换清真寺", st.mosqueId() > 0 ? "需付费授权" : ""));
        m.add(row(2, "立即同步时间表", st.lastSync() == 0 ? "未同步" : ""));
        m.add(row(3, "试听宣礼音", ""));
        m.add(row(4, "提前 30 分钟提醒", st.enable30() ? "已开启" : "已关闭"));
        m.add(row(5, "提前 5 分钟提醒",  st.enable5() ? "已开启" : "已关闭"));
        m.add(row(6, "整点宣礼", st.enableNow() ? "已开启" : "已关闭"));
        m.add(row(8, "家庭版授权", st.licensed() ? "已永久开通" : "试用剩余 " + st.trialDaysLeft() + " 天"));
        m.add(row(9, "检查更新", "当前 v" + BuildConfig.VERSION_NAME));
        // The hour and minute are zero-padded: 4 and 5 give "04:05".
        m.add(row(10, "自动维护", st.autoMaintain() ? "每日 " + String.format(Locale.US,"%02d:%02d",Maintain.HOUR,Maintain.MINUTE) + " 重启" : "已关闭"));
        m.add(row(7, "返回主界面", ""));
        setData(m);
    }

    private void loadProvinces() {
        mode = MODE_PROV; title.setText("选择省份"); subtitle.setText("第 1 步 / 共 3 步");
        hint.setText("方向键选择 · [确定] 进入 · [返回] 上一级");
        fetch(MODE_PROV);
    }
    private void loadCities() {
        mode = MODE_CITY; title.setText(prov); subtitle.setText("第 2 步 / 共 3 步"); fetch(MODE_CITY);
    }
    private void loadDistricts() {
        mode = MODE_DIST; title.setText(prov + " · " + city); subtitle.setText("第 3 步 / 共 3 步");
        fetch(MODE_DIST);
    }
    private void loadMosques() {
        mode = MODE_MOSQUE; title.setText(city + " · " + dist); subtitle.setText("选择你常去的清真寺");
        fetch(MODE_MOSQUE);
    }

    /**
     * Shows a loading row at once, then loads the target level in a background thread and hands
     * the result back to the UI thread.
     */
    private void fetch(final int target) {
        setData(one("加载中…", ""));
        // Each call gets a fresh number; only the newest request's reply may update the list.
        final int seq = ++fetchSeq;
        new Thread(new Runnable() { @Override public void run() {
            List<Api.Item> got = null; String err = null;
            try {
                if (target == MODE_PROV)        got = Api.provinces();
                else if (target == MODE_CITY)   got = Api.cities(prov);
                else if (target == MODE_DIST)   got = Api.districts(prov, city);
                else                            got = Api.mosques(prov, city, dist);
            } catch (Exception e) {
                Log.e("LBT", "fetch failed", e);
                String m = e.getMessage();
                // A null or empty message is replaced by the exception's class name, then cut to
                // 60 characters for the row.
                if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
                if (m.length() > 60) m = m.substring(0, 60);
                err = "加载失败: " + m + "（按 [返回] 重试）";
            }
            final String errF = err; final List<Api.Item> gotF = got;
            runOnUiThread(new Runnable() { @Override public void run() {
                // Example: province A starts fetch seq 1, the user backs out and picks B (seq 2);
                // A's late reply sees seq 1 != 2 and is dropped.
                if (mode != target || seq != fetchSeq) return;   // 用户已经离开这一级或重新请求过，丢弃这次响应
                // An error, an empty list and real data each get exactly one outcome; error and
                // empty show a clickless placeholder row.
                if      (errF != null)                      setData(one(errF, ""));
                else if (gotF == null || gotF.isEmpty())    setData(one("这里还没有数据", ""));
                else                                        setData(gotF);
            }});
        }}).start();
    }

    // 选中清真寺 → 绑定并立刻同步
    private void pick(final Api.Item m) {
        // Skips a mosque only when it has no count and its extra is exactly "时间未录入"; any other
        // extra still allows binding.
        if (m.count == 0 && "时间未录入".equals(m.extra)) {
            toast("这座寺还没录入礼拜时间，请换一座");
            return;
        }
        // Saved before the sync starts; the screen closes only after syncNow returns, whatever its
        // result.
        new Store(this).setMosque(m.id, m.name);
        toast("已选择：" + m.name + "，正在同步");
        new Thread(new Runnable() { @Override public void run() {
            SyncReceiver.syncNow(getApplicationContext());
            runOnUiThread(new Runnable() { @Override public void run() { finish(); }});
        }}).start();
    }

    @Override public boolean onKeyDown(int k, KeyEvent e) {
        if (k == KeyEvent.KEYCODE_BACK) {
            // Back walks up one level at a time: mosque → district → city → province.
            if (mode == MODE_MENU)        finish();
            else if (mode == MODE_CITY)   loadProvinces();
            else if (mode == MODE_DIST)   loadCities();
            else if (mode == MODE_MOSQUE) loadDistricts();
            else {
                // MODE_PROV：如果已有绑定寺（家庭版），退回设置菜单；否则直接退出
                Store st = new Store(this);
                // From the province list, a bound user returns to the menu and an unbound one
                // leaves.
                if (st.mosqueId() > 0) showMenu();
                else finish();
            }
            return true;
        }
        return super.onKeyDown(k, e);
    }

    // ===================== 行 / 适配器 =====================
    private Api.Item row(int action, String name, String extra) {
        // Reuses Api.Item for menu rows, putting the action number in id.
        Api.Item m = new Api.Item(); m.id = action; m.name = name; m.extra = extra; return m;
    }
    private List<Api.Item> one(String name, String extra) {
        List<Api.Item> l = new ArrayList<>();
        // Placeholder rows get id 0 and placeholder = true, which onRow checks first.
        Api.Item m = row(0, name, extra); m.placeholder = true; l.add(m); return l;
    }
    private void setData(List<Api.Item> src) {
        data.clear(); data.addAll(src);
        adapter.notifyDataSetChanged();
        // Each new list starts with the first row selected for D-pad navigation.
        list.setSelection(0);
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private class RowAdapter extends BaseAdapter {
        @Override public int getCount() { return data.size(); }
        @Override public Object getItem(int i) { return data.get(i); }
        /**
         * The id is the row position, not the item's id.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View cv, ViewGroup p) {
            // Recycled row views are reused; both text fields are always reset, so no stale text
            // remains.
            if (cv == null) cv = getLayoutInflater().inflate(R.layout.item_row, p, false);
            Api.Item it = data.get(i);
            ((TextView)cv.findViewById(R.id.rowName)).setText(it.name);
            ((TextView)cv.findViewById(R.id.rowExtra)).setText(it.extra);
            return cv;
        }
    }
}
