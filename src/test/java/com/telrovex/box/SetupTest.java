/*
 * Robolectric tests of the setup and settings flow, driven by remote keys through Host. They cover
 * the province, city, district and mosque picker, and the settings menu's switches with their
 * effect on alarms. They also cover the mosque-change and activation screens that refuse a wrong
 * code, and the update download handed to the installer. Data comes from the backend Host starts
 * over a copy of stubs/data, which tests edit on disk to change its answers.
 */
package com.telrovex.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class SetupTest extends BoxTest {

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void firstStartPicksAMosque() throws Exception {
        host.launch();
        assertTrue(app instanceof BoxApp);
        assertTrue(host.top() instanceof SetupActivity);
        assertNotNull(host.top().findViewById(R.id.subtitle));
        assertNotNull(host.top().findViewById(R.id.hint));
        assertEquals("选择省份", text(R.id.title));
        // rows lists every name first, then every extra: here two provinces and their mosque
        // counts.
        assertEquals(Arrays.asList("宁夏回族自治区", "甘肃省", "4 座", "2 座"), rows());
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);   // the row that the remote selects stands out
        ListView list = host.top().findViewById(R.id.list);
        Bitmap b = Host.picture(list);
        // A pixel just inside each row's top-left corner: the unselected row keeps the card color
        // and the selected one takes the focus color.
        assertEquals(app.getColor(R.color.card), b.getPixel(2, list.getChildAt(0).getTop() + 2));
        assertEquals(app.getColor(R.color.card_focus), b.getPixel(2, list.getChildAt(1).getTop() + 2));
        choose("宁夏回族自治区");
        assertEquals(Arrays.asList("银川市", "吴忠市", "3 座", "1 座"), rows());
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals("选择省份", text(R.id.title));

        host.stub.tree = true;   // the backend answers with the whole region tree from here on
        choose("宁夏回族自治区");
        choose("银川市");
        assertEquals(Arrays.asList("兴庆区", "金凤区", "", ""), rows());
        choose("兴庆区");
        // Each mosque's extra says whether it has times; choosing one without them is refused with
        // a toast and leaves the mosque id at 0.
        assertEquals(Arrays.asList("南关清真寺", "新华街清真寺", "可提醒", "时间未录入"), rows());
        choose("新华街清真寺");
        assertEquals("这座寺还没录入礼拜时间，请换一座", ShadowToast.getTextOfLatestToast());
        assertEquals(0, store.mosqueId());
        choose("南关清真寺");
        assertEquals(1, store.mosqueId());
        // Binding synced a week of days and, with no recent update check, opened the update screen
        // on top of the main one.
        assertEquals(7, store.days().size());
        assertTrue(host.top() instanceof UpdateActivity);   // the first sync also found the update
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("南关清真寺", text(R.id.mosqueName));
    }

    @Test public void menuSyncSavesTheWeek() throws Exception {
        noon();
        store.setMosque(1, "南关清真寺");
        store.setUpdateCheckAt(System.currentTimeMillis());
        host.launch();
        host.key(KeyEvent.KEYCODE_MENU);
        // With ten menu rows, index 11 is the extra of the second row, the sync entry.
        assertEquals("未同步", rows().get(11));
        // The backend now lists one http and one https host; after the sync only the https one is
        // kept.
        Files.write(new File(host.stub.data, "hosts.txt").toPath(), "http://plain.example\nhttps://tls.example\n".getBytes("UTF-8"));
        choose("立即同步时间表");
        assertEquals("同步完成", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows().get(11));
        assertEquals(7, store.days().size());
        assertEquals(date(6), store.days().get(6).date);
        // Noon leaves four of today's prayers ahead and six more days add 30; at three alarms
        // each, that gives 102.
        assertEquals((6 * 5 + 4) * 3, alarms(AdhanReceiver.class).size());   // from noon: 13:10 on today, all of 6 days
        assertEquals("寺里周六举办经学班      ·      【聚礼】本周五聚礼 13:30 开始", store.mosqueAnnText());
        assertEquals("【系统通知】冬令时礼拜时间已更新", store.systemAnnText());
        // The sync signature ends with the hash codes of both announcement texts.
        assertTrue(store.sig().endsWith("|" + store.mosqueAnnText().hashCode() + "|" + store.systemAnnText().hashCode()));
        assertEquals("https://tls.example", store.hostList());   // no plain HTTP fallback
    }

    @Test public void settingsMenuSwitches() throws Exception {
        store.setMosque(1, "南关清真寺");
        cache(1, "05:40", "13:10", "16:50", "19:35", "21:00");
        host.launch();
        host.key(KeyEvent.KEYCODE_MENU);
        assertEquals(Arrays.asList("更换清真寺", "立即同步时间表", "试听宣礼音", "提前 30 分钟提醒", "提前 5 分钟提醒",
                "整点宣礼", "家庭版授权", "检查更新", "自动维护", "返回主界面"), rows().subList(0, 10));
        assertEquals(15, alarms(AdhanReceiver.class).size());
        choose("提前 30 分钟提醒");
        assertFalse(store.enable30());
        // Index 13 is the extra of the fourth row, the 30-minute switch.
        assertEquals("已关闭", rows().get(13));
        // Each reminder kind is five alarms for the one cached day, so each switch moves the count
        // by five.
        assertEquals(10, alarms(AdhanReceiver.class).size());
        choose("整点宣礼");
        assertEquals(5, alarms(AdhanReceiver.class).size());
        choose("提前 30 分钟提醒");
        assertEquals(10, alarms(AdhanReceiver.class).size());

        choose("试听宣礼音");
        Notification n = shadowOf(host.service(AdhanService.class)).getLastForegroundNotification();
        assertEquals("晨礼 时间到了（试听）", n.extras.getString(Notification.EXTRA_TEXT));

        choose("自动维护");
        assertFalse(store.autoMaintain());
        // Turning maintenance off cancels the restart alarm; turning it on again sets one.
        assertEquals(0, alarms(RestartReceiver.class).size());
        choose("自动维护");
        assertEquals(1, alarms(RestartReceiver.class).size());
        choose("返回主界面");
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test public void changeMosqueAndActivateAreRefused() throws Exception {
        store.setMosque(1, "南关清真寺");
        host.launch();
        host.key(KeyEvent.KEYCODE_MENU);
        choose("更换清真寺");
        assertTrue(host.texts().startsWith("更 换 清 真 寺"));
        host.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.top() instanceof UnlockActivity);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);     // from "0" to the confirm key
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.texts().contains("请先输入授权码"));
        host.key(KeyEvent.KEYCODE_DPAD_UP);       // to "8"
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.texts().contains("8 · ·"));
        // Number keys type directly. The sixth digit completes the code, which is then checked,
        // rejected and cleared back to six empty dots.
        for (int k : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5}) host.key(k);
        assertTrue(host.texts().contains("· · · · · ·"));
        assertTrue(host.texts().contains("激活码不正确或已被使用"));
        assertFalse(store.licensed());

        // Two BACKs close the unlock and change screens, returning to the settings menu.
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.top() instanceof SetupActivity);
        choose("家庭版授权");
        assertTrue(host.texts().startsWith("开 通 家 庭 版"));
    }

    @Test public void updateDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        store.setMosque(1, "南关清真寺");
        store.setUpdateCheckAt(System.currentTimeMillis());
        host.launch();
        host.key(KeyEvent.KEYCODE_MENU);
        choose("检查更新");
        assertTrue(host.top() instanceof UpdateActivity);
        assertTrue(host.texts().contains("下载完成，正在打开安装程序…"));
        ViewGroup screen = (ViewGroup) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(100, ((ProgressBar) screen.getChildAt(3)).getProgress());   // title, version, note, bar
        Intent install = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] apk = Files.readAllBytes(new File("target/update.apk").toPath());
        // Reading the install intent's URI through the content resolver goes via ApkProvider and
        // must yield the served APK byte for byte.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        // The backend now reports versionCode 11, which the app treats as not newer.
        Files.write(new File(host.stub.data, "version.properties").toPath(), "versionCode=11\n".getBytes());
        host.key(KeyEvent.KEYCODE_BACK);
        choose("检查更新");
        assertEquals("已是最新版本 v2.6", ShadowToast.getTextOfLatestToast());
    }

    @Test public void updateOfTheWrongSizeIsRefused() throws Exception {
        Api.Ver v = Api.latestVersion();
        // One byte more than the served file, so the finished download's length cannot match; the
        // message shows the received size over the expected one.
        v.size++;
        Update.prompt(app, v);
        host.settle();
        assertTrue(host.texts(), host.texts().contains("下载失败：文件大小不一致（" + (v.size - 1) + "/" + v.size + "）"));
    }
}
