package in.brivatix.centre;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.IBinder;

import java.util.ArrayList;

import app.shortcuts.DelegateHandler;

import binding.DelegationBinder;

import store.SharedPreferencesTokenStore;

/**
 * Delegation service bound by clients through DelegationBinder.
 */
public class DelegationService extends Service{
    public final ArrayList<DelegateHandler> helpers;
    public final DelegationBinder binder;
    public NotificationManager notificationManager;
    public SharedPreferencesTokenStore tokenStore;
    public int smallIconId = -1;

    public DelegationService() {
        this.binder = new DelegationBinder(this);
        this.helpers = new ArrayList<>();
        this.helpers.add(new DelegateHandler());
    }

    /** Small notification icon id from the service's meta-data, or -1. */
    public final int getSmallIconId() {
        int iconId = -1;
        try {
            BaseBundle bundle = this.getPackageManager().getServiceInfo(new ComponentName(this, this.getClass()), PackageManager.GET_META_DATA).metaData;
            if (bundle == null)
                return -1;
            iconId = bundle.getInt("android.support.customtabs.trusted.SMALL_ICON", -1);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return iconId;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.tokenStore = new SharedPreferencesTokenStore(this);
    }
    @Override
    public final boolean onUnbind(Intent intent) {
        this.smallIconId = -1;
        return super.onUnbind(intent);
    }
}
