// Stand-in for the XXPermissions library (com.hjq.permissions, not served by any registry): the
// callback of a permission request, as in its 13.x-18.x API.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * all: every requested permission is granted; false lists the granted part of a partial grant.
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * never: at least one denied permission may no longer be asked for (the system shows no
     * rationale for it).
     */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
