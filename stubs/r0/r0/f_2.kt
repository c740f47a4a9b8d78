// Stand-in for the request builder of an obfuscated permissions library that no registry serves:
// f_2.a.a(context).a(permissions).a() checks each permission with the context and maps it to its
// status (e_2.a_2 refused, e_2.b_2 granted). It asks the user nothing.
package r0

import android.content.Context
import android.content.pm.PackageManager

class f_2 private constructor(private val context: Context, private val permissions: Array<String>) {

    object a {
        fun a(context: Context) = f_2(context, emptyArray())
    }

    fun a(permissions: Array<String>) = f_2(context, permissions)

    fun a(): Map<String, e_2> = permissions.associateWith {
        if (context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) e_2.b_2 else e_2.a_2
    }
}
