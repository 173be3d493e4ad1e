/*
 * Unit-tests the static converters that turn fastjson objects and int codes from the JS side into
 * Aliyun player types. Each conversion is a standalone call with no shared state. The tests
 * therefore only compare inputs against the resulting enums or config fields, including
 * out-of-range codes, missing keys and null input.
 */
package com.velrotor.aliyunplayer;

import static com.velrotor.aliyunplayer.AliyunPlayerConverter.*;
import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.IPlayer.*;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.LiveSts;
import com.aliyun.player.source.LiveSts.LiveEncryptionType;

import org.junit.Test;

import java.lang.reflect.Field;

public class AliyunPlayerConverterTest {

    @Test
    public void liveStsTakesItsFieldsAndTheEncryptionCode() {
        LiveSts sts = convertToLiveSts(JSON.parseObject(
                "{\"url\":\"rtmp://live.invalid/a/s\",\"accessKeyId\":\"k\",\"stream\":\"s1\",\"encryptionType\":1}"));
        assertEquals("rtmp://live.invalid/a/s", sts.getUrl());
        assertEquals("k", sts.getAccessKeyId());
        assertEquals("s1", sts.getStream());
        // values() returns the constants in declaration order, so this loop checks that code n
        // picks constant n for codes 0 to 2.
        LiveEncryptionType[] byCode = LiveEncryptionType.values();
        for (int code = 0; code < 3; code++) {
            assertEquals(byCode[code], convertToLiveSts(JSON.parseObject("{\"encryptionType\":" + code + "}")).getEncryptionType());
        }
        // An object without encryptionType still yields a LiveSts, with NoEncryption.
        assertEquals(LiveEncryptionType.NoEncryption, convertToLiveSts(new JSONObject()).getEncryptionType());
        // A null object yields null rather than throwing.
        assertNull(convertToLiveSts(null));
    }

    @Test
    public void intCodesMapToThePlayersModes() {
        // Of the codes tried, only 16 gives Inaccurate; 1 and 0 both give Accurate.
        assertEquals(SeekMode.Inaccurate, convertToSeekMode(16));
        assertEquals(SeekMode.Accurate, convertToSeekMode(1));
        assertEquals(SeekMode.Accurate, convertToSeekMode(0));
        // The last entry of each array is the result for code 3. For mirror, scale and IP resolve,
        // code 3 falls back to the same value as code 0, while track code 3 is its own constant,
        // TYPE_VOD.
        MirrorMode[] mirror = {MirrorMode.MIRROR_MODE_NONE, MirrorMode.MIRROR_MODE_HORIZONTAL, MirrorMode.MIRROR_MODE_VERTICAL, MirrorMode.MIRROR_MODE_NONE};
        ScaleMode[] scale = {ScaleMode.SCALE_ASPECT_FIT, ScaleMode.SCALE_ASPECT_FILL, ScaleMode.SCALE_TO_FILL, ScaleMode.SCALE_ASPECT_FIT};
        IPResolveType[] ip = {IPResolveType.IpResolveWhatEver, IPResolveType.IpResolveV4, IPResolveType.IpResolveV6, IPResolveType.IpResolveWhatEver};
        TrackInfo.Type[] track = {TrackInfo.Type.TYPE_VIDEO, TrackInfo.Type.TYPE_AUDIO, TrackInfo.Type.TYPE_SUBTITLE, TrackInfo.Type.TYPE_VOD};
        for (int code = 0; code < 4; code++) {
            assertEquals(mirror[code], convertToMirrorMode(code));
            assertEquals(scale[code], convertToScaleMode(code));
            assertEquals(ip[code], convertToIPResolveType(code));
            assertEquals(track[code], convertToTrackInfoType(code));
        }
        // Code 4 is past the last track type and falls back to TYPE_VIDEO.
        assertEquals(TrackInfo.Type.TYPE_VIDEO, convertToTrackInfoType(4));
        // 450 maps to ROTATE_0, not to ROTATE_90 as 450 mod 360 = 90 would, so angles outside the
        // four listed fall back to no rotation.
        int[] degrees = {0, 90, 180, 270, 450};
        RotateMode[] rotate = {RotateMode.ROTATE_0, RotateMode.ROTATE_90, RotateMode.ROTATE_180, RotateMode.ROTATE_270, RotateMode.ROTATE_0};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals(rotate[i], convertToRotateMode(degrees[i]));
        }
        assertEquals(PropertyKey.CONNECT_INFO, convertToPropertyKey(1));
        assertEquals(PropertyKey.RESPONSE_INFO, convertToPropertyKey(0));
    }

    @Test
    public void cacheConfigTakesOnlyTheKeysPresent() {
        CacheConfig full = convertToCacheConfig(JSON.parseObject("{\"enable\":true,\"maxSizeMB\":200,\"maxDurationS\":300,\"dir\":\"/c\"}"));
        assertTrue(full.mEnable);
        assertEquals(200, full.mMaxSizeMB);
        assertEquals(300L, full.mMaxDurationS);
        assertEquals("/c", full.mDir);
        // Keys missing from the JSON leave CacheConfig's own values, which read false and 0 here.
        CacheConfig some = convertToCacheConfig(JSON.parseObject("{\"dir\":\"/d\"}"));
        assertFalse(some.mEnable);
        assertEquals(0, some.mMaxSizeMB);
        assertEquals("/d", some.mDir);
    }

    @Test
    public void playerConfigKeysPresentOverwriteTheGivenConfigAndAbsentOnesKeepIt() throws Exception {
        PlayerConfig config = new PlayerConfig();
        JSONObject all = JSON.parseObject("{\"httpProxy\":\"http://proxy.invalid\",\"referrer\":\"r\",\"networkTimeout\":1,"
                + "\"maxDelayTime\":2,\"maxBufferDuration\":3,\"highBufferDuration\":4,\"startBufferDuration\":5,"
                + "\"maxProbeSize\":6,\"clearFrameWhenStop\":true,\"enableVideoTunnelRender\":true,\"enableSEI\":true,"
                + "\"userAgent\":\"ua\",\"networkRetryCount\":7,\"liveStartIndex\":8,\"disableAudio\":true,"
                + "\"disableVideo\":true,\"positionTimerIntervalMs\":9,\"maxBackwardBufferDurationMs\":10000000000,"
                + "\"preferAudio\":true,\"enableLocalCache\":false,\"enableHttpDns\":1}");
        // assertSame shows the converter writes into the config it was given and returns that same
        // object.
        assertSame(config, convertToPlayerConfig(config, all));
        // every field, by its JS key (the field name without the "m"), took the value given
        for (Field f : PlayerConfig.class.getFields()) {
            // Builds the JS key from the public field name by dropping its first character and
            // lower-casing the second, e.g. mNetworkTimeout gives networkTimeout. Every public
            // field therefore needs a matching key in all, or all.get(key) is null and toString
            // throws.
            String key = Character.toLowerCase(f.getName().charAt(1)) + f.getName().substring(2);
            // Comparing string forms lets one check cover int, long, boolean and String fields.
            // The field fed 10000000000 must therefore hold that whole value, which is beyond int
            // range.
            assertEquals(key, all.get(key).toString(), String.valueOf(f.get(config)));
        }

        PlayerConfig kept = new PlayerConfig();
        kept.mUserAgent = "before";
        kept.mReferrer = "before";
        JSONObject some = new JSONObject();
        some.put("networkTimeout", 20000);
        // A key that is present with a null value still counts as present: referrer goes from
        // "before" to null, while userAgent, which is absent, keeps "before".
        some.put("referrer", null);
        some.put("enableLocalCache", null);
        convertToPlayerConfig(kept, some);
        assertEquals(20000, kept.mNetworkTimeout);
        assertNull(kept.mReferrer);
        assertFalse(kept.mEnableLocalCache);
        assertEquals("before", kept.mUserAgent);
    }
}
