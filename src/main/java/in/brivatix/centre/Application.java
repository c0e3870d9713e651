package in.brivatix.centre;

import android.content.Context;

/** Re-arms background sync when already signed in. */
public class Application extends android.app.Application{
    @Override
    public final void onCreate() {
        super.onCreate();
        if (!this.getApplicationContext().getSharedPreferences("nxtcentre_calls", Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
            SyncWorker.schedulePeriodicSync(this);
        }
    }
}
