package in.brivatix.centre;

/** Re-arms background sync when already signed in. */
public class Application extends android.app.Application{
    @Override
    public final void onCreate() {
        super.onCreate();
        if (!this.getApplicationContext().getSharedPreferences("nxtcentre_calls", 0).getString("token", "").isEmpty()) {
            SyncWorker.schedulePeriodicSync(this);
        }
    }
}
