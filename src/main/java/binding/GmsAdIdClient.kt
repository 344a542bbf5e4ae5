package binding

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.info
import co.gartelor.link.api.warning
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queries the Google Advertising ID via a single-shot GMS binding.
 *
 * Binds to `com.google.android.gms.ads.identifier.service.START`, performs
 * the IPC transactions to read the ad ID and/or opt-out flag, then immediately
 * unbinds via [Context.unbindService]. The connection is bounded to the
 * duration of the call — no persistent services, no background connections.
 *
 * Both [queryAdIdViaGms] and [queryOptOutViaGms] return `null` when GMS is
 * unavailable (e.g. devices without Google Play Services) or the call failed.
 * Callers should treat `null` as "no result" and apply their own fallback logic
 * (e.g. [GaidResolver] skips auto-resolve; [OptOutManager] preserves persisted state).
 */
internal object GmsAdIdClient {

    private const val GMS_PACKAGE = "com.google.android.gms"
    private const val ACTION_AD_ID = "com.google.android.gms.ads.identifier.service.START"
    private const val TRANSACTION_GET_ID = 1
    private const val TRANSACTION_IS_OPT_OUT = 2
    /**
     * A returned ID equal to this is treated as no ID.
     */
    private const val ALL_ZEROS = "00000000-0000-0000-0000-000000000000"

    /**
     * Queries the Google opt-out flag via a one-shot GMS binding.
     *
     * @return `true` if the user has opted out of ad tracking,
     *         `false` if opted in,
     *         `null` if GMS is unavailable or the call failed.
     */
    suspend fun queryOptOutViaGms(context: Context): Boolean? = withContext(Dispatchers.IO) {
        try {
            // Checking the package first gives missing GMS its own log line and a null result
            // without attempting a bind. API 33 and later take PackageInfoFlags; older levels use
            // the deprecated int overload.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    GMS_PACKAGE,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(GMS_PACKAGE, 0)
            }
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            warning(
                logger = GartelorLink.logger,
                tag = "GartelorLink.Lifecycle",
                message = "GAID direct binding: GMS not present on device"
            )
            return@withContext null
        }

        // Null if binding, the wait or the transaction fails.
        context.bindAndQuery { binder, descriptor ->
            isOptedOut(binder, descriptor)
        }
    }

    /**
     * Queries the Google Advertising ID via a one-shot GMS binding.
     *
     * @return The GAID string, or `null` if opted out, GMS is unavailable,
     *         or the resolved ID is the all-zeros sentinel.
     */
    suspend fun queryAdIdViaGms(context: Context): String? = withContext(Dispatchers.IO) {
        // Pre-check GMS availability
        try {
            // Same presence check as in queryOptOutViaGms.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    GMS_PACKAGE,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(GMS_PACKAGE, 0)
            }
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            warning(
                logger = GartelorLink.logger,
                tag = "GartelorLink.Lifecycle",
                message = "GAID direct binding: GMS not present on device"
            )
            return@withContext null
        }

        context.bindAndQuery { binder, descriptor ->
            queryAdId(binder, descriptor)
        }
    }

    /**
     * Binds to the GMS ad ID service, executes [transaction] with the IBinder,
     * and immediately unbinds via [Context.unbindService].
     *
     * @return The result of [transaction], or `null` on timeout / bind failure.
     */
    private inline fun <T> Context.bindAndQuery(
        transaction: (IBinder, String) -> T
    ): T? {
        // A fresh connection is created on every call and never reused.
        val connection = ServiceBinder()
        // setPackage makes the intent explicit, which bindService requires on current Android
        // versions.
        val intent = Intent(ACTION_AD_ID).apply { setPackage(GMS_PACKAGE) }

        val bound = bindService(intent, connection, Context.BIND_AUTO_CREATE)
        // Nothing was bound, so this returns before the try and the finally never calls
        // unbindService.
        if (!bound) {
            warning(
                logger = GartelorLink.logger,
                tag = "GartelorLink.Lifecycle",
                message = "GAID direct binding: failed to bind to GMS ad ID service"
            )
            return null
        }

        return try {
            // The await result is not checked. A binder that is still absent is caught by the null
            // check below.
            connection.connected.await(10, TimeUnit.SECONDS)

            val binder = connection.binder ?: return null
            // The descriptor goes into each request as the interface token, which the service
            // checks before handling the call.
            val descriptor = binder.interfaceDescriptor ?: return null
            transaction(binder, descriptor)
        } catch (e: Exception) {
            warning(
                logger = GartelorLink.logger,
                tag = "GartelorLink.Lifecycle",
                message = "GAID direct binding failed: ${e.message}"
            )
            null
        } finally {
            // Runs on every path after a successful bind, including the early null returns inside
            // the try.
            unbindService(connection)
        }
    }

    private fun isOptedOut(binder: IBinder, descriptor: String): Boolean {
        return queryOptOut(binder, descriptor)
    }

    private fun queryOptOut(binder: IBinder, descriptor: String): Boolean {
        // Obtained Parcels must go back to the pool; the finally recycles both, even if transact
        // throws.
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(descriptor)
            data.writeInt(1)
            binder.transact(TRANSACTION_IS_OPT_OUT, data, reply, 0)
            // Rethrows any exception the service wrote into the reply. It must come before reading
            // the result.
            reply.readException()
            // Any nonzero value means opted out.
            return reply.readInt() != 0
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    private fun queryAdId(binder: IBinder, descriptor: String): String? {
        // Checked live on the same binding, so an opted-out device never has its ID requested,
        // even if the persisted flag is stale.
        if (queryOptOut(binder, descriptor)) {
            info(
                logger = GartelorLink.logger,
                tag = "GartelorLink.Lifecycle",
                message = "GAID auto-resolve (direct binding): user opted out of ad tracking"
            )
            return null
        }

        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(descriptor)
            data.writeInt(1)
            binder.transact(TRANSACTION_GET_ID, data, reply, 0)
            reply.readException()
            val gaid = reply.readString()

            // Null, blank and the all-zeros value all map to no ID.
            if (gaid.isNullOrBlank() || gaid == ALL_ZEROS) return null
            return gaid
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
