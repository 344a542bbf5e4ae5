/*
 * Answers the advertising-id client's two binder calls from an id and opt-out flag the host sets,
 * not from the device's own settings.
 */
package stubs.gms;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play services' advertising-id service, a device service that
 * binding/GmsAdIdClient binds to with {@link #intent()}. It answers the two transactions the
 * client sends, from the values it is given: {@link #TRANSACTION_GET_ID} replies with the id and
 * {@link #TRANSACTION_IS_OPT_OUT} with the opt-out flag (1 or 0); each reply starts with "no
 * exception", which the client reads first.
 *
 * <p>It holds no Robolectric code. A host under Robolectric installs the GMS package (the client
 * calls getPackageInfo before it binds) and registers the binder for the intent:
 * <pre>
 * PackageInfo gms = new PackageInfo();
 * gms.packageName = AdIdServiceStandIn.GMS_PACKAGE;
 * Shadows.shadowOf(app.getPackageManager()).installPackage(gms);
 * Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 *     AdIdServiceStandIn.intent(), AdIdServiceStandIn.componentName(), new AdIdServiceStandIn(id, false));
 * </pre>
 * Robolectric delivers onServiceConnected on the main looper while the client waits on another
 * thread: the host idles the main looper meanwhile, or calls
 * {@code Shadows.shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)}.
 */
public class AdIdServiceStandIn extends Binder {
    public static final String GMS_PACKAGE = "com.google.android.gms";
    public static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    /** Interface token this binder reports and checks; the client writes back whatever it reports. */
    public static final String DESCRIPTOR = "stubs.gms.AdIdService";
    public static final int TRANSACTION_GET_ID = 1;
    public static final int TRANSACTION_IS_OPT_OUT = 2;

    private volatile String id;
    private volatile boolean optedOut;

    public AdIdServiceStandIn(String id, boolean optedOut) {
        this.id = id;
        this.optedOut = optedOut;
        attachInterface(null, DESCRIPTOR);
    }

    /** The intent the client binds with: the action, made explicit by the package. */
    public static Intent intent() {
        return new Intent(ACTION).setPackage(GMS_PACKAGE);
    }

    public static ComponentName componentName() {
        return new ComponentName(GMS_PACKAGE, AdIdServiceStandIn.class.getName());
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOptedOut(boolean optedOut) {
        this.optedOut = optedOut;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_GET_ID && code != TRANSACTION_IS_OPT_OUT) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        // The client sends one int (1) after the token with either call; it changes no answer here.
        data.readInt();
        reply.writeNoException();
        if (code == TRANSACTION_GET_ID) {
            reply.writeString(id);
        } else {
            reply.writeInt(optedOut ? 1 : 0);
        }
        return true;
    }
}
