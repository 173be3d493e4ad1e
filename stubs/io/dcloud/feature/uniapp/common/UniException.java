/*
 * Stand-in for the uni-app host runtime (not served, not rebuilt): a refused registration.
 */
package io.dcloud.feature.uniapp.common;

public class UniException extends Exception {
    public UniException(String message) {
        super(message);
    }
}
