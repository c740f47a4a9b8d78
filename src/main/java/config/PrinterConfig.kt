package config

/**
 * The printer chosen from Dart: printerType "bluetooth" reads back as 5 and "usb" as 6, the
 * numbers ElreBexFrameworkPlugin switches on; any other name reads back as 0.
 */
class PrinterConfig(printerType: String, val extras: Map<String, Any>) {
    /**
     * Names match exactly, so "USB" or "Bluetooth" give 0.
     */
    val printerType: Int = when (printerType) {
        "bluetooth" -> 5
        "usb" -> 6
        else -> 0
    }
}
