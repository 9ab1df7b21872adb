package com.renrino.config;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Routes every Java object passed to a script through AVConfigManager.SandboxNativeJavaObject.
 */
public class SandboxWrapFactory extends WrapFactory {

    public SandboxWrapFactory() {
        // Strings and numbers reach scripts as JavaScript values, not as Java objects that the
        // class shutter refuses.
        setJavaPrimitiveWrap(false);
    }

    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
        return new AVConfigManager.SandboxNativeJavaObject(scope, javaObject, staticType);
    }
}
