/*
 * Stand-in for the Paddle Lite inference engine (not served; the PicoDet weights can't be had),
 * finds no objects: the CPU power modes a MobileConfig takes.
 */
package com.baidu.paddle.lite;

public enum PowerMode {
    LITE_POWER_HIGH,
    LITE_POWER_LOW,
    LITE_POWER_FULL,
    LITE_POWER_NO_BIND,
    LITE_POWER_RAND_HIGH,
    LITE_POWER_RAND_LOW
}
