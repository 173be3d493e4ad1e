/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): makes players.
 */
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {

    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer();
    }
}
