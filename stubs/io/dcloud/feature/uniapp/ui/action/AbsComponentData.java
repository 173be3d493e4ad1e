/*
 * Stand-in for the uni-app host runtime (not served, not rebuilt): what the page says of one
 * component, by its ref.
 */
package io.dcloud.feature.uniapp.ui.action;

public abstract class AbsComponentData {
    private final String mRef;
    private final String mComponentType;

    protected AbsComponentData(String ref, String componentType) {
        mRef = ref;
        mComponentType = componentType;
    }

    public String getRef() {
        return mRef;
    }

    public String getComponentType() {
        return mComponentType;
    }
}
