/*
 * Positive button of the rationale dialog in MainActivity.requestPhonePermission: a click requests
 * READ_PHONE_STATE under the stored request code.
 */
package com.valmeto.newapp

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat

class PermissionRequestListener(
        val activity: Activity,
        val requestCode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
    }
}
