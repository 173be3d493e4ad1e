/*
 * Stand-in for the uni-app host runtime (not served, not rebuilt): the registry of the plug-in's
 * modules and components, by the name JS uses for them.
 */
package io.dcloud.feature.uniapp;

import android.text.TextUtils;

import io.dcloud.feature.uniapp.common.UniException;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps names to module and component classes in insertion order; an empty name or null class
 * throws, a reused name replaces its class, and getters return read-only views.
 */
public class UniSDKEngine {
    private static final Map<String, Class<? extends UniModule>> sModules = new LinkedHashMap<>();
    private static final Map<String, Class<? extends UniComponent>> sComponents = new LinkedHashMap<>();

    public static void registerUniModule(String name, Class<? extends UniModule> moduleClass) throws UniException {
        if (TextUtils.isEmpty(name) || moduleClass == null) {
            throw new UniException("module needs a name and a class: " + name);
        }
        sModules.put(name, moduleClass);
    }

    public static void registerUniComponent(String name, Class<? extends UniComponent> componentClass) throws UniException {
        if (TextUtils.isEmpty(name) || componentClass == null) {
            throw new UniException("component needs a name and a class: " + name);
        }
        sComponents.put(name, componentClass);
    }

    public static Map<String, Class<? extends UniModule>> getModules() {
        return Collections.unmodifiableMap(sModules);
    }

    public static Map<String, Class<? extends UniComponent>> getComponents() {
        return Collections.unmodifiableMap(sComponents);
    }
}
