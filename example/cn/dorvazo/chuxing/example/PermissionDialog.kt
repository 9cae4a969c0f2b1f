package cn.dorvazo.chuxing.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf

/**
 * The user answers the next system permission dialog the activity opened: Android grants what the user allowed
 * and hands the answer back to the activity. Returns the permissions that were asked.
 */
fun Activity.answerPermissionDialog(vararg grants: Int, dialog: Intent = shadowOf(this).nextStartedActivity): List<String> {
    val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    names.filterIndexed { i, _ -> grants[i] == PackageManager.PERMISSION_GRANTED }
        .forEach { shadowOf(application).grantPermissions(it) }
    shadowOf(this).receiveResult(dialog, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants))
    return names.toList()
}
