package printer.bluetooth.comms

import android.content.Context
import org.json.JSONObject

/**
 * One printer link as ElreBexFrameworkPlugin drives it. configure, initialize, release and
 * writeRawData hand on to injectExtras, startSession, stopSession and write.
 */
abstract class PrinterBackend(protected val context: Context) {

    /**
     * One JSON string per device, with name and address.
     */
    abstract suspend fun listDevices(): List<String>

    abstract suspend fun requestPermission(): Boolean

    abstract suspend fun connect(): Boolean

    abstract suspend fun disconnect(): Boolean

    /**
     * A silent printer gives a one-byte zero array, not an empty one.
     */
    abstract suspend fun sendAndReceiveRaw(data: ByteArray): ByteArray

    protected abstract fun injectExtras(extras: JSONObject)

    protected abstract suspend fun startSession(): Boolean

    protected abstract suspend fun stopSession(): Boolean

    protected abstract suspend fun write(bytes: ByteArray): Boolean

    fun configure(extras: JSONObject) = injectExtras(extras)

    suspend fun initialize() = startSession()

    suspend fun release() = stopSession()

    suspend fun writeRawData(bytes: ByteArray) = write(bytes)
}
