/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): video filter
 * settings. Nothing is filtered, so both are empty holders the player keeps.
 */
package com.aliyun.player;

public class FilterConfig {

    public FilterConfig() {
    }

    public static class FilterOptions {
        public FilterOptions() {
        }
    }
}
