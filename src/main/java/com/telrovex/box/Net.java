/*
 * Provides the HTTP plumbing for the box: initTls installs a process-wide default HTTPS socket
 * factory built from root certificates bundled as assets. get and download both open an
 * HttpURLConnection, which adaptHost adjusts when the URL host is a numeric IPv4 address. get
 * returns the response body as text. download streams to a .part file and renames it onto the
 * destination only after a complete, non-empty read. initTls has to run before requests are made
 * for its trust store to apply to them.
 */
package com.telrovex.box;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 台盒自己的 HTTP 客户端。HttpURLConnection，零依赖；TLS 用随应用捆绑的根证书。 */
public class Net {

    /** 老系统的 TLS：随应用捆绑 LE 根证书（isrgrootx1/x2），放进信任库。 */
    public static void initTls(Context ctx) {
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
            // Starts from an empty key store, so the resulting trust managers accept only chains
            // that end in the bundled roots.
            ks.load(null, null);
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            String[] roots = {"isrgrootx1.pem", "isrgrootx2.pem"};
            for (int i = 0; i < roots.length; i++) {
                // A root missing from assets is logged and skipped, and the other root is still
                // added.
                try {
                    InputStream in = ctx.getAssets().open(roots[i]);
                    java.security.cert.Certificate cert = cf.generateCertificate(in);
                    ks.setCertificateEntry(roots[i], cert); in.close();
                } catch (Exception ce) { Log.w("LBT", "根证书缺失: " + roots[i]); }
            }
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
                    .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLSv1.2");
            sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
            // Changes the default for every HttpsURLConnection created afterwards in the process;
            // a failure at any earlier step leaves the platform default in place.
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            Log.i("LBT", "TLS 初始化完成");
        } catch (Exception e) { Log.w("LBT", "TLS 初始化失败", e); }
    }

    /** 按 IP 访问时：带上域名 Host 头，主机名校验改为核对证书里的域名。 */
    private static void adaptHost(HttpURLConnection c, String host) {
        // Applies only to HTTPS connections to a dotted IPv4 host; URLs with a domain name keep
        // normal verification.
        if (!isIp(host) || !(c instanceof javax.net.ssl.HttpsURLConnection)) return;
        c.setRequestProperty("Host", "box.example");
        ((javax.net.ssl.HttpsURLConnection) c).setHostnameVerifier(new javax.net.ssl.HostnameVerifier() {
            @Override public boolean verify(String h, javax.net.ssl.SSLSession s) {
                // The certificate is checked against the fixed domain instead of the IP address
                // that was dialled.
                return javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify("box.example", s);
            }
        });
    }
    private static boolean isIp(String h) { return h != null && h.matches("^\\d{1,3}(\\.\\d{1,3}){3}$"); }

    /** GET 返回响应体字符串，HTTP≥400 抛 IOException。 */
    public static String get(String url) throws IOException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "LibaitongBox/1.0"
                    + " (Android " + Build.VERSION.SDK_INT + ")");
            adaptHost(c, new URL(url).getHost());
            int code = c.getResponseCode();
            // On an error status the error stream is read so that its body can go into the
            // exception message.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) throw new IOException("HTTP " + code);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            String body = new String(bos.toByteArray(), "UTF-8");
            if (code >= 400) throw new IOException("HTTP " + code + ": " + body);
            return body;
        } finally {
            // Runs on success and on every exception, releasing the connection.
            if (c != null) c.disconnect();
        }
    }

    /** 下载给定 URL 的文件落地 dst。进度回调每读一块调一次，可为 null。
     *  失败抛 IOException；半截的 .part 临时文件会被删掉。 */
    public static long download(String url, File dst) throws IOException {
        return download(url, dst, null);
    }

    /**
     * done is the running byte count; total comes from Content-Length and is -1 when the server
     * does not send it.
     */
    public interface Progress { void onProgress(long done, long total); }

    public static long download(String url, File dst, Progress pg) throws IOException {
        // 先写 .part 文件，完整了再改名——半截文件不能当好文件用
        File tmp = new File(dst.getAbsolutePath() + ".part");
        HttpURLConnection c = null;
        FileOutputStream out = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(60_000);
            c.setRequestProperty("User-Agent", "LibaitongBox/1.0"
                    + " (Android " + Build.VERSION.SDK_INT + ")");
            adaptHost(c, new URL(url).getHost());
            int code = c.getResponseCode();
            // An error status throws before the .part file is opened, so the existing destination
            // is left untouched.
            if (code >= 400) throw new IOException("HTTP " + code);
            long total = c.getContentLength();
            InputStream in = c.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[16384]; int n; long done = 0;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n); done += n;
                if (pg != null) pg.onProgress(done, total);
            }
            out.flush(); out.close(); in.close();
            // A zero-byte body is rejected, and the finally block then removes the empty .part
            // file.
            if (done <= 0) throw new IOException("空文件");
            // Removing the old file first gives renameTo a free target.
            if (dst.exists()) dst.delete();
            if (!tmp.renameTo(dst)) throw new IOException("改名失败");
            return done;
        } finally {
            if (out != null) try { out.close(); } catch (IOException ignored) { }
            if (c != null) c.disconnect();
            // After a successful rename the .part file no longer exists, so this only clears
            // leftovers from failed attempts.
            if (tmp.exists()) tmp.delete();
        }
    }
}
