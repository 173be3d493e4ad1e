/*
 * Decides whether the plugin is licensed and keeps the answer in the static enable flag, with a
 * server message in msg. initAuth validates a key from the app's manifest meta-data offline. The
 * key is unwrapped, Base64-decoded, and its tail compared with an MD5 hex digest of a fixed plugin
 * code, the package name and an optional expiry date. checkVelrotor and checkYam instead query a
 * remote service on a background thread and report through a Handler to an OnResultListener. Every
 * path writes the same static enable, so the last to finish decides what showAuthState sees.
 */
package com.velrotor.aliyunplayer.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class ZMUtil {
    private static ZMUtil instance;

    private ZMUtil() {
    }

    public static ZMUtil getInstance() {
        if (instance == null) {
            synchronized (ZMUtil.class) {
                if (instance == null) {
                    instance = new ZMUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Starts false. It is written by initAuth and by both network handlers, and the last write
     * wins.
     */
    public static boolean enable = false;
    /**
     * Only checkVelrotor sets it. checkYam passes on whatever value is already here.
     */
    public static String msg = "";

    public static void initAuth(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // An absent or empty key leaves enable unchanged, so a result from an earlier check
            // survives.
            String key = appInfo.metaData.getString("Velrotor_Svga_Key");
            if (!TextUtils.isEmpty(key)) {
                enable = ZMUtil.checkAuth(context, key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void showAuthState(Context context) {
        if (!enable) {
            Toast.makeText(context, "感谢您试用此插件", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keys of five characters or fewer fail. The first character picks the Base64 padding to
     * append, and two characters are dropped from each end. Example: "Tx" + "abcd" + "yz" becomes
     * "abcd==".
     */
    public static boolean checkAuth(Context context, String key) {
        if (key != null && key.length() > 5) {
            char c = key.charAt(0);
            String substr = key.substring(2, key.length() - 2);
            if (c == 'T') {
                return ZMUtil.validKey(context, substr + "==");
            } else if (c == 't') {
                return ZMUtil.validKey(context, substr + "=");
            } else {
                return ZMUtil.validKey(context, substr);
            }
        }
        return false;
    }

    private static boolean validKey(Context context, String str) {
        String decodeStr = ZMUtil.decodeBase64(str);
        // Both lengths follow from the two forms below. Two header characters plus a 32-character
        // MD5 hex make 34, and two + a 10-character yyyy-MM-dd date + 32 make 44.
        if (decodeStr == null || (decodeStr.length() != 34 && decodeStr.length() != 44)) {
            return false;
        }
        char c = decodeStr.charAt(0);
        // The second character, read as a digit, must give an odd value, so '1' passes and '2'
        // fails.
        int i = decodeStr.charAt(1) - '0';
        if ((i & 1) != 1) {
            return false;
        }
        if (c == 'T') {
            String md5Str = ZMUtil.getMd5Str(context, null);
            // 'T' form: no date, and the rest must equal the digest of plugin code and package,
            // ignoring case.
            return decodeStr.substring(2).equalsIgnoreCase(md5Str);
        } else if (c == 'F') {
            // 'F' form: characters 2–11 are the expiry date, which is also hashed into the digest,
            // so changing the date breaks the match.
            String expirtDate = decodeStr.substring(2, 12);
            boolean validDate = ZMUtil.validDate(expirtDate);
            String md5Str = ZMUtil.getMd5Str(context, expirtDate);
            // validDate is computed even when the digest fails, and both must hold.
            return decodeStr.substring(12).equalsIgnoreCase(md5Str) && validDate;
        } else {
            return false;
        }
    }

    private static final String VelroTorPlugInCode = "Velrotor-AliPlayer_plugin";

    /**
     * Builds "label:value;" pairs. A null or empty dateStr omits the date pair, which is what
     * separates the 'T' digest from the 'F' one.
     */
    private static String getMd5Str(Context context, String dateStr) {
        StringBuilder md5Str = new StringBuilder();
        md5Str.append("VelroTorPlugInCode:").append(VelroTorPlugInCode).append(";").
                append("NameSpace:").append(context.getPackageName()).append(";");

        if (!TextUtils.isEmpty(dateStr)) {
            md5Str.append("ExpirtDate:").append(dateStr).append(";");
        }

        return md5(md5Str.toString());
    }

    /**
     * Parses to midnight at the start of that day in the default time zone, so the key fails from
     * the start of the expiry day. An unparseable string returns false.
     */
    private static boolean validDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(dateString);
            long expirtTime = date.getTime();
            long now = System.currentTimeMillis();
            return now <= expirtTime;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Malformed Base64 throws IllegalArgumentException, which is caught here and gives null, and
     * validKey rejects null. The bytes become a string in the platform default charset.
     */
    private static String decodeBase64(String str) {
        try {
            byte[] data = Base64.decode(str, Base64.DEFAULT);
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each byte is masked with 0xFF to stay non-negative and left-padded to two digits, giving 32
     * lowercase hex characters. Example: byte 0x0A gives "a" and becomes "0a". Empty input returns
     * "".
     */
    private static String md5(String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(src.getBytes());
            for (byte b : digest) {
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() == 1) {
                    s = "0" + s;
                }
                result += s;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public interface OnResultListener {
        void onResult(boolean enable, String msg);
    }

    /**
     * Uses checkVelrotor with a fixed store id, so checkYam is reached only by direct call within
     * this class.
     */
    public void check(final Context context, final OnResultListener listener) {
        checkVelrotor(context, listener, "YOUR_PLUGIN_STORE_ID");
    }

    private void checkYam(final Context context, final OnResultListener listener, String key) {
        // The package name and key go into the query string without URL encoding.
        final String req_url = "http://203.0.113.10:8888/tb/plugin/get-or-insert?name=" + context.getPackageName() + "&key=" + key;
        // The no-argument Handler binds to the calling thread's Looper, so callers need a Looper
        // thread, and the listener runs there.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                JSONObject json = (JSONObject) msg.obj;
                if (json != null) {
                    // enable changes only when code is 0 and data carries "state". Otherwise the
                    // previous value stays, but the listener is still called.
                    if (json.containsKey("code") && json.getIntValue("code") == 0 && json.containsKey("data")) {
                        JSONObject data = json.getJSONObject("data");
                        if (data != null && data.containsKey("state")) {
                            enable = data.getBooleanValue("state");
                        }
                    }
                }
                if (null != listener) {
                    listener.onResult(enable, ZMUtil.msg);
                }
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject o_json = null;
                BufferedReader reader = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(req_url);
                    conn = (HttpURLConnection) url.openConnection();
                    //设置请求的方法类型
                    conn.setRequestMethod("GET");
                    //设置超时信息
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    //读返回数据
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    //将从服务器获取到的数据存储到StringBuilder中
                    StringBuilder sb = new StringBuilder();
                    String s = null;
                    while ((s = reader.readLine()) != null) {
                        sb.append(s);
                    }
                    o_json = JSON.parseObject(sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Sent even after a failure, with obj null, so the listener is called exactly once
                // per check.
                Message msg = Message.obtain();
                msg.obj = o_json;
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    public void checkVelrotor(final Context context, final OnResultListener listener, String plugInStoreId) {
        final String req_url = "https://plugin.registry.example/api/Reg/CheckReg?platForm=1&nameSpace=" + context.getPackageName() + "&plugInStoreId=" + plugInStoreId;
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                JSONObject json = (JSONObject) msg.obj;
                if (json != null) {
                    if (json.containsKey("Type")) {
                        // A Type of 200 sets true and any other value false. An absent Type leaves
                        // enable unchanged.
                        enable = json.getIntValue("Type") == 200;
                    }
                    // A missing "Content" gives null, which replaces any earlier message.
                    ZMUtil.msg = json.getString("Content");
                }
                if (null != listener) {
                    listener.onResult(enable, ZMUtil.msg);
                }
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject o_json = null;
                BufferedReader reader = null;
                HttpsURLConnection conn = null;
                try {
                    URL url = new URL(req_url);
                    // The cast requires an https URL, which req_url always is.
                    conn = (HttpsURLConnection) url.openConnection();
                    //设置请求的方法类型
                    conn.setRequestMethod("GET");
                    //设置超时信息
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    //读返回数据
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    //将从服务器获取到的数据存储到StringBuilder中
                    StringBuilder sb = new StringBuilder();
                    String s = null;
                    while ((s = reader.readLine()) != null) {
                        sb.append(s);
                    }
                    o_json = JSON.parseObject(sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                Message msg = Message.obtain();
                msg.obj = o_json;
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }
}
