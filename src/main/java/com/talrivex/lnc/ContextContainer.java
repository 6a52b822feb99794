/*
 * Holds one process-wide Context set through setInstance; getInstance throws a RuntimeException
 * until a non-null one has been set.
 */
package com.talrivex.lnc;

import android.content.Context;

public class ContextContainer {
    private static Context instance;

    public static void setInstance(Context context) {
        instance = context;
    }

    public static Context getInstance() {
        if (instance == null) {
            throw new RuntimeException("ContextContainer should be initialized!");
        }
        return instance;
    }
}
