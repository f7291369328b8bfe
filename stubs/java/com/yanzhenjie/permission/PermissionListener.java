// Stand-in for AndPermission 1.1's com.yanzhenjie.permission.PermissionListener (see
// AndPermission): the result callback of a permission request.
package com.yanzhenjie.permission;

import java.util.List;

public interface PermissionListener {

    void onSucceed(int requestCode, List<String> grantPermissions);

    void onFailed(int requestCode, List<String> deniedPermissions);
}
