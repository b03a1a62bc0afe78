/*
 * Wraps an Activity to check runtime permissions for the camera, external storage and phone state,
 * and to launch the camera or the image picker. Each request method checks the permission first.
 * The camera and storage methods start the matching activity when the permission is already held;
 * otherwise they ask for it with a PermissionVar code. The answer goes to the wrapped activity's
 * own onRequestPermissionsResult, and nothing here resumes the flow after a grant. Camera and
 * picker results come back to that activity's onActivityResult under RequestCode values.
 */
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
import net.taltetix.app.consts.PermissionVar
import net.taltetix.app.consts.RequestCode

class PermissionsManager(val activity: Activity) {

    companion object {

        /**
         * Returns a new instance on every call; nothing is cached.
         */
        fun getInstance(activity: Activity): PermissionsManager {
            return PermissionsManager(activity)
        }
    }

    /**
     * True from API 23, the first level with runtime permission prompts; on API 22 and below,
     * requestCameraActivity and requestReadStorage make no request.
     */
    fun checkVersion(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    fun requestCameraActivity() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_DENIED) {
            if (checkVersion()) {
                // The same request code as requestCameraPermission. The grant reaches the
                // activity's onRequestPermissionsResult, and this class does not start the camera
                // afterwards.
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.CAMERA),
                        PermissionVar.CAMERA_PERMISSION
                )
            }
        } else {
            startCameraActivity()
        }
    }

    /**
     * Only asks for the permission; when it is already granted, nothing happens.
     */
    fun requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.CAMERA),
                    PermissionVar.CAMERA_PERMISSION
            )
        }
    }

    fun requestReadStorage() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_DENIED) {
            if (checkVersion()) {
                // The activity must match permission results against the PermissionVar codes.
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        PermissionVar.STORAGE_READ_PERMISSION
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
                    PermissionVar.STORAGE_WRITE_PERMISSION
            )
        } else {
            startStorageActivity()
        }
    }

    /**
     * Returns true only when the permission is already granted; false means a request was just
     * issued and the answer arrives later under DEVICE_PERMISSION.
     */
    fun requestPhoneStatePermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                    PermissionVar.DEVICE_PERMISSION
            )
            false
        } else {
            true
        }
    }

    fun startCameraActivity() {
        // No EXTRA_OUTPUT is set, so the camera app returns its result through the result Intent
        // instead of writing to a file chosen here.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no app can handle the capture intent, the call does nothing.
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            // An activity-result code, separate from the permission codes of the same value.
            activity.startActivityForResult(takePictureIntent, RequestCode.TAKE_PHOTO)
        }
    }

    fun startStorageActivity() {
        // Opens a picker over the shared image collection; the chosen item's Uri comes back in the
        // result Intent under EXPORT_PHOTO.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity.startActivityForResult(intent, RequestCode.EXPORT_PHOTO)
    }

    /**
     * Returns the identifier only when READ_PHONE_STATE is already granted; otherwise it returns
     * an empty string without asking.
     */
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
        return ""
    }


}
