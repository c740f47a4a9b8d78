// Stand-in Bluetooth printer (no device here): a shadow of every RFCOMM socket. Once connected it
// keeps each write in [received] and answers it with the same bytes, dropping any answer not yet
// read, through Robolectric's socket pipes.
package host

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket

@Implements(BluetoothSocket::class)
class BluetoothPrinter : ShadowBluetoothSocket() {

    @Implementation
    override fun connect() {
        super.connect()
        setOutputStream(object : PipedOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {
                received.write(b, off, len)
                inputStream.skip(inputStream.available().toLong())
                inputStreamFeeder.write(b, off, len)
            }
        })
    }

    companion object {
        /** Every byte the printer received since the test or example began. */
        val received = ByteArrayOutputStream()
    }
}
