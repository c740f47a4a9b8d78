// Stand-in USB printer (no device here): a shadow of every UsbDeviceConnection. A bulk transfer
// OUT is kept in [received] and becomes the answer, replacing one not yet read; a bulk transfer IN
// takes that answer, or nothing (-1) when there is none.
package host

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class UsbPrinter : ShadowUsbDeviceConnection() {
    @Volatile
    private var answer = ByteArray(0)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, 0, length)
            answer = buffer.copyOf(length)
            return length
        }
        // An IN transfer never waits and timeout is ignored, unlike Android, which blocks up to
        // timeout.
        val count = minOf(length, answer.size)
        answer.copyInto(buffer, 0, 0, count)
        answer = ByteArray(0)
        return if (count > 0) count else -1
    }

    companion object {
        /** Every byte the printer received since the test or example began. */
        val received = ByteArrayOutputStream()
    }
}
