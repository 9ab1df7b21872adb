/*
 * Creates Rhino contexts that each receive a new `SandboxWrapFactory`, so Java objects reaching
 * scripts are wrapped as sandboxed objects.
 */
package com.renrino.config;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class ScriptContextFactory extends ContextFactory {
    final AVConfigManager manager;

    public ScriptContextFactory(AVConfigManager manager) {
        this.manager = manager;
    }

    @Override
    protected Context makeContext() {
        Context cx = super.makeContext();
        cx.setWrapFactory(new SandboxWrapFactory());
        return cx;
    }
}
