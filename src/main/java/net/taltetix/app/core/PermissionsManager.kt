package net.taltetix.app.core

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Holds only the activity. getInstance builds a new manager on each call, so no state is shared
 * between callers.
 */
class PermissionsManager(activity: Activity) {

    val activity: Activity = activity

    companion object {

        fun getInstance(activity: Activity): PermissionsManager {
            return PermissionsManager(activity)
        }
    }

    /**
     * True from API 23, where dangerous permissions are granted at runtime rather than at install.
     */
    fun checkVersion(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    fun requestCameraActivity() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_DENIED) {
            if (checkVersion()) {
                // Request code 0 matches requestCameraPermission. The grant reaches the activity's
                // onRequestPermissionsResult, and this class does not start the camera afterwards.
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.CAMERA),
                        0
                )
            }
        } else {
            startCameraActivity()
        }
    }

    fun requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.CAMERA),
                    0
            )
        }
    }

    fun requestReadStorage() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_DENIED) {
            if (checkVersion()) {
                // Read storage uses code 1, write uses 2, phone state uses 4. The activity must
                // match permission results against these values.
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        1
                )
            }
        } else {
            startStorageActivity()
        }
    }

    fun requestWriteStorage() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_DENIED) {
            checkVersion()
            ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    2
            )
        } else {
            startStorageActivity()
        }
    }

    fun requestPhoneStatePermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                    4
            )
            // False means a request was just issued, and the answer arrives later through
            // onRequestPermissionsResult.
            false
        } else {
            true
        }
    }

    fun startCameraActivity() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no app able to handle the capture intent, the call returns without doing anything.
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            // Code 2 here is an activity-result code, separate from permission code 2 used for
            // write storage.
            activity.startActivityForResult(takePictureIntent, 2)
        }
    }

    fun startStorageActivity() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity.startActivityForResult(intent, 1)
    }

    fun getDeviceId(): String {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // API 26 and later read the IMEI; earlier versions read deviceId. From API 29 both throw
            // SecurityException for apps without privileged access, and a device without telephony
            // has none: both give "" too.
            return try {
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    telephonyManager.imei
                } else {
                    telephonyManager.deviceId
                }) ?: ""
            } catch (e: SecurityException) {
                ""
            }
        }
        // Empty when READ_PHONE_STATE is not granted, so callers must treat it as "no id".
        return ""
    }


}
