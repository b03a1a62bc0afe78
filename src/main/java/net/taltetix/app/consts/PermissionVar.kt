/*
 * Distinct integer constants named for camera, storage read, storage write and device permissions.
 */
package net.taltetix.app.consts

class PermissionVar {
    companion object {
        const val CAMERA_PERMISSION = 0
        const val STORAGE_READ_PERMISSION = 1
        const val STORAGE_WRITE_PERMISSION = 2
        const val DEVICE_PERMISSION = 4
    }
}
