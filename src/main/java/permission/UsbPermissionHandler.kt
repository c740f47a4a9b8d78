package permission

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Asks UsbManager for access to one device and waits for the answer broadcast.
 */
object UsbPermissionHandler {
    const val ACTION_USB_PERMISSION = "permission.USB_PERMISSION"

    /**
     * Holds only the latest request's receiver. unregister removes that one.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * True at once when access is already granted; otherwise suspends until the user answers.
     * [mutable] must be true from Android 12 on, where the system writes the answer into the
     * PendingIntent.
     */
    suspend fun requestPermission(context: Context, device: UsbDevice, mutable: Boolean): Boolean {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // When access is already granted, no dialog is shown and no receiver is registered.
        if (usbManager.hasPermission(device)) return true
        // The receiver stays registered after the answer or a cancellation until unregister runs.
        return suspendCancellableCoroutine { continuation ->
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A continuation may resume only once, so later broadcasts are ignored.
                    if (continuation.isActive)
                        // A missing extra counts as declined.
                        continuation.resume(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                }
            }
            // Not exported, so only this app's own broadcasts reach it. The PendingIntent below is
            // one.
            context.registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED)
            val flags = if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
            // The package makes the intent explicit. From Android 14 a mutable PendingIntent with
            // an implicit intent is refused.
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
        }
    }

    fun unregister(context: Context) {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }
}
