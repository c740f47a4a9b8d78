// Stand-in Bluetooth printer (no device here): a shadow of every RFCOMM socket. Once connected it
// keeps each write in [received] and answers it with the same bytes, dropping any answer not yet
// read, through Robolectric's socket pipes. Out of range, it can't be connected or read from.
package host

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.PipedOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket

@Implements(BluetoothSocket::class)
class BluetoothPrinter : ShadowBluetoothSocket() {
    @Volatile
    var closed = false

    @Implementation
    override fun connect() {
        sockets.add(this)
        // Throws while out of range, like a real socket that finds no device.
        // ShadowBluetoothSocket alone would connect.
        if (outOfRange) throw IOException("Printer out of range")
        super.connect()
        val answers = super.getInputStream()
        setOutputStream(object : PipedOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {
                received.write(b, off, len)
                answers.skip(answers.available().toLong())
                inputStreamFeeder.write(b, off, len)
            }
        })
    }

    @Implementation
    override fun getInputStream(): InputStream = object : FilterInputStream(super.getInputStream()) {
        override fun available() = if (outOfRange) throw IOException("Printer out of range") else super.available()
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }

    companion object {
        /** Every byte the printer received since the test or example began. */
        val received = ByteArrayOutputStream()

        /** Every socket that tried to connect to the printer since then. */
        val sockets = CopyOnWriteArrayList<BluetoothPrinter>()

        @Volatile
        var outOfRange = false

        fun reset() {
            received.reset()
            sockets.clear()
            outOfRange = false
        }
    }
}
