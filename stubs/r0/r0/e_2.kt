// Stand-in for the status type of an obfuscated permissions library that no registry serves:
// a_2 is a refused permission, b_2 a granted one.
package r0

sealed class e_2 {
    object a_2 : e_2()

    object b_2 : e_2()
}
