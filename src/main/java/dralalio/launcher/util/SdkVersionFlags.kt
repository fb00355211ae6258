/*
 * Each flag compares the device's SDK level with one release once, when the object is first used.
 * The flags therefore never change while the process runs.
 */
package dralalio.launcher.util

import android.os.Build

/** The Android versions that the code branches on. */
object SdkVersionFlags {
    val isAtLeastLollipopMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
    val isAtLeastMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    val isAtLeastNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    val isAtLeastNougatMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
    val isAtLeastOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val isAtLeastOreoMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
    val isAtLeastPie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    /**
     * isAtLeastP and isAtLeastQ repeat isAtLeastPie and isAtLeastAndroid10, so either name gives
     * the same answer.
     */
    val isAtLeastP = isAtLeastPie
    val isAtLeastAndroid10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val isAtLeastQ = isAtLeastAndroid10
    val isAtLeastAndroid11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
