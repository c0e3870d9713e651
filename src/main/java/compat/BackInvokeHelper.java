package compat;

import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokeHelper {
    /** Android 13-only type for OnBackInvokedCallback. */
    public static OnBackInvokedCallback toCallback(Runnable invoker) {
        return invoker::run;
    }

    public static OnBackInvokedDispatcher findDispatcher(View v) {
        return v.findOnBackInvokedDispatcher();
    }

    public static void registerCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, (OnBackInvokedCallback) callback);
    }

    public static void unregisterCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
