/* Stand-in for WorkManager's task executor under the name executors.HandlerExecutor uses: the handler of its thread. */
package tasks;

import android.os.Handler;

public final class HandlerHolderWrapper {
    public final Handler handler;

    public HandlerHolderWrapper(Handler handler) {
        this.handler = handler;
    }
}
