/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): the kinds of info a
 * player reports. The stand-in reports only the play position.
 */
package com.aliyun.player.bean;

public enum InfoCode {
    CurrentPosition
}
