package binding;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public final class ServiceBinder implements ServiceConnection {
    public IBinder binder;
    public final CountDownLatch connected = new CountDownLatch(1);

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        this.binder = service;
        this.connected.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.binder = null;
    }
}
