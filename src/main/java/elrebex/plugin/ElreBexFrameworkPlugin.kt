/*
 * Connects a Flutter method channel to an Android printer backend. Calls from Dart reach
 * onMethodCall, which starts one coroutine per call on the IO dispatcher, passes the work to the
 * backend in commsStreamManager and answers through that call's Result. Traffic in the other
 * direction, meaning native log lines and connection-status changes, goes back over the same
 * channel after moving to the main dispatcher. onAttachedToEngine must run first, because it
 * creates the channel and stores the application context that the backend and every reply need.
 * Detaching from the activity cancels the shared job, and with it every call still in flight.
 */
package elrebex.plugin

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import config.PrinterConfig

import listener.ConnectionStatusListener

import org.json.JSONObject

import printer.bluetooth.comms.AlternatePrinterBackend
import printer.bluetooth.comms.BluetoothCommsStreamManager
import printer.bluetooth.comms.PrinterBackend

/** ElreBexFrameworkPlugin */
class ElreBexFrameworkPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    private lateinit var activity: Activity
    /**
     * A supervisor job, so a call that throws neither cancels the scope nor its sibling calls.
     * Once it is cancelled in onDetachedFromActivity, coroutines launched later on scope are
     * cancelled before their bodies run.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    // 5 selects the Bluetooth manager, 6 the alternate backend
    private var printerType: Int = 5

    /**
     * The backend is built once, on first access from any call, using printerType as it stands at
     * that moment. Because lazy caches the instance, a later setPrinterConfiguration changes the
     * field but not the backend already built. Any value except 6 gives the Bluetooth manager, and
     * access needs applicationContext, so it must come after onAttachedToEngine.
     */
    private val commsStreamManager: PrinterBackend by lazy {
        when(printerType){
            // The backend may report from whatever thread it runs on, so this relay launches on
            // Main, where channel.invokeMethod has to be called.
            5 -> BluetoothCommsStreamManager(this.applicationContext, object : ConnectionStatusListener {
                override fun onConnectionStatusChanged(status: Int) {
                    scope.launch(Dispatchers.Main) {
                        notifyConnectionStatus(status)
                    }
                }
            })
            6 -> AlternatePrinterBackend(this.applicationContext, object : ConnectionStatusListener {
                override fun onConnectionStatusChanged(status: Int) {
                    scope.launch(Dispatchers.Main) {
                        notifyConnectionStatus(status)
                    }
                }
            })
            else -> BluetoothCommsStreamManager(this.applicationContext, object : ConnectionStatusListener {
                override fun onConnectionStatusChanged(status: Int) {
                    scope.launch(Dispatchers.Main) {
                        notifyConnectionStatus(status)
                    }
                }
            })
        }

    }

    /**
     * Prefixes the text with "Native: " and suspends the calling IO coroutine until the message
     * has been handed to the channel on Main.
     */
    private suspend fun logFromNative(message: String) {
        withContext(Dispatchers.Main) {
            channel.invokeMethod("logFromNative", "Native: $message")
        }
    }

    /**
     * Does not switch threads itself, so its callers must already be on Main, as the listener
     * relays are.
     */
    private suspend fun notifyConnectionStatus(status: Int) {
        channel.invokeMethod("onConnectionStatusChanged", status)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Dart must open a channel with this same name for its calls to reach onMethodCall.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sq_printer_framework")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Each call runs on IO so that blocking backend work stays off the platform thread. Every
        // branch must finish with exactly one reply on result; a throw is answered with an error.
        scope.launch(CoroutineExceptionHandler { _, e -> result.error("Exception", e.message, null) }) {
            Log.d("ElreBexFramework","Method: Before When statement:  ${call.method}")
            when (call.method) {
                "getPlatformVersion" -> {
                    logFromNative("getPlatformVersion called")
                    result.success("Android ${Build.VERSION.RELEASE}")
                }
                "listDevices" -> {
                    Log.d("ElreBexFramework","Method: listDevices")
                    // A failed device scan is logged and answered with an empty list, so Dart gets
                    // the same reply for a failed scan as for finding no devices.
                    val devices = try {
                        commsStreamManager.listDevices()
                    } catch (e: Exception) {
                        Log.e("ElreBexFramework", "Error: ${e.message}")
                        emptyList<String>()
                    }
                    for (device in devices) {
                        Log.d("ElreBexFramework","Device: $device")
                    }
                    result.success(devices)
                }
                "setPrinterConfiguration" -> {
                    logFromNative("setPrinterConfiguration called")
                    Log.d("ElreBexFramework","${call.arguments}")
                    // Missing arguments fall back to "usb" and an empty extras map, so
                    // construction never sees null.
                    val printerType = call.argument<String>("printerType") ?: "usb"
                    val extras = call.argument<Map<String, Any>>("extras") ?: emptyMap()
                    val printerConfig = PrinterConfig(printerType, extras)

                    Log.d("ElreBexFramework","Printer Type: ${printerConfig.printerType}")
                    Log.d("ElreBexFramework", "Extras: ${printerConfig.extras}")
                    logFromNative("Printer Type: ${printerConfig.printerType}")
                    logFromNative("Extras: ${printerConfig.extras}")
                    // Stored for the lazy backend choice; it only takes effect if this runs before
                    // any branch has touched commsStreamManager.
                    this@ElreBexFrameworkPlugin.printerType = printerConfig.printerType
                    // Only type 5 passes configuration on. The extras map is wrapped as JSON and
                    // its "bt_printer" entry must itself be a map, because getJSONObject throws
                    // otherwise and the handler turns that into an "Exception" error. For example,
                    // extras {"bt_printer": {"k": 1}} sends configure the inner object {"k": 1}.
                    if(printerConfig.printerType == 5){
                        if(printerConfig.extras.containsKey("bt_printer")){
                            commsStreamManager.configure(JSONObject(printerConfig.extras).getJSONObject("bt_printer"))
                        }
                        logFromNative("extras injected to commsStreamManager")
                    }
                    result.success(true)
                }
                "initialize" -> {
                    Log.d("ElreBexFramework","Method: initialize")
                    logFromNative("initialize called")
                    // Releasing first means a repeated initialize resets the backend rather than
                    // initializing it over its earlier state.
                    commsStreamManager.release()
                    commsStreamManager.initialize()
                    result.success(true)
                }
                "finalize" -> {
                    Log.d("ElreBexFramework","Method: finalize")
                    logFromNative("finalize called")
                    commsStreamManager.release()
                    result.success(true)
                }
                "requestPermission" -> {
                    logFromNative("requestPermission called")
                    // The backend's boolean becomes the reply: true gives success(true), false
                    // gives an error coded "Permission". connect, disconnect and writeRawData
                    // follow the same pattern, each with its own error code.
                    val permission = commsStreamManager.requestPermission()
                    logFromNative("Permission: $permission")
                    if (!permission) {
                        result.error("Permission", "Declined", null)
                    } else {
                        result.success(true)
                    }
                }
                "connect" -> {
                    logFromNative("connect called")
                    val connect = commsStreamManager.connect()
                    logFromNative("Connection: $connect")
                    if (!connect) {
                        result.error("Connection", "Failed", null)
                    } else {
                        result.success(true)
                    }
                }
                "disconnect" -> {
                    logFromNative("disconnect called")
                    val disconnect = commsStreamManager.disconnect()
                    logFromNative("Disconnection: $disconnect")
                    if (!disconnect) {
                        result.error("UNABLE_TO_DISCONNECT", "Unable to disconnect", null)
                    } else {
                        result.success(true)
                    }
                }
                "writeRawData" -> {
                    logFromNative("writeRawData called")
                    // The argument is read as a raw byte array (a Uint8List on the Dart side). A
                    // null argument becomes an empty array, which is still passed to the backend.
                    val inputData = call.arguments<ByteArray>() ?: byteArrayOf()
                    val writeResult = commsStreamManager.writeRawData(inputData)
                    logFromNative("Data written: $writeResult")
                    if (!writeResult) {
                        result.error("UNABLE_TO_WRITE", "Unable to write", null)
                    } else {
                        result.success(true)
                    }
                }
                "sendAndReceiveRaw" -> {
                    logFromNative("sendAndReceiveRaw called")
                    val inputData = call.arguments<ByteArray>() ?: byteArrayOf()
                    // The backend's return value is sent as is; unlike writeRawData, no outcome
                    // here is mapped to an error.
                    val receivedData = commsStreamManager.sendAndReceiveRaw(inputData)
                    logFromNative("Received Data from sendAndReceiveRaw()")
                    result.success(receivedData)
                }
                "longAsyncTest"->{
                    for (i in 0L until 10000000000000L) { // Use a Long literal
                        for (j in 0L until 10000000000000L) {
                            Log.d("ElreBexFramework","i: $i, j: $j")
                        }
                    }
                    result.success(true)
                }
                else -> {
                    // Any method name not matched above lands here, is logged once, and is
                    // answered with notImplemented.
                    logFromNative("Method not implemented")
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This only detaches the handler; the coroutine job is cancelled in
        // onDetachedFromActivity, not here.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        // Cancel the coroutine scope when the plugin is detached from the activity
        job.cancel(CancellationException("Plugin is detached from activity"))
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    /**
     * A configuration change reaches these hooks instead of onDetachedFromActivity, so calls in
     * flight and the scope survive it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }
}
