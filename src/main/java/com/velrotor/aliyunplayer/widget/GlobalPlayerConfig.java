/*
 * A relative folder name with a trailing slash, meant to be joined onto the app folder path.
 */
package com.velrotor.aliyunplayer.widget;

public class GlobalPlayerConfig {

    /**
     * 加密文件（授权 key）在应用目录下的文件夹
     */
    public static final String ENCRYPT_DIR_PATH = "encrypt" + "/";
}
