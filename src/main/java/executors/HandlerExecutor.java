package executors;

import android.os.Handler;

import tasks.HandlerHolderWrapper;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {
    public final int mode;
    public final Object target;
    public HandlerExecutor(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void execute(Runnable command) {
        switch (mode){
            case 0:
                ((HandlerHolderWrapper) target).handler.post(command);
                break;
            default:
                Objects.requireNonNull(command);
                Handler handler = (Handler) target;
                if (!handler.post(command)) {
                    throw new RejectedExecutionException(target + " is shutting down");
                }
        }

    }
}
