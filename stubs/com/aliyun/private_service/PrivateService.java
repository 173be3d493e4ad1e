/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): the licence
 * service. It takes no key: nothing is ever enabled, the key file is only logged as refused.
 */
package com.aliyun.private_service;

import android.content.Context;
import android.util.Log;

public class PrivateService {

    public static void initService(Context context, String keyFilePath) {
        Log.w("PrivateService", "licence key refused (stand-in takes no key): " + keyFilePath);
    }
}
