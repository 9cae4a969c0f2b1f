// Working replacement for XXPermissions' OnPermissionCallback (not served): the answer to a permission request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** The permissions held after the request; all = every requested one is held. */
    void onGranted(List<String> permissions, boolean all);

    /** The permissions still missing; never = at least one runtime permission was denied with "don't ask again". */
    default void onDenied(List<String> permissions, boolean never) { }
}
