// Stand-in for AndPermission 1.1's com.yanzhenjie.permission.RationaleListener (see
// AndPermission): asked to explain a request before it goes on.
package com.yanzhenjie.permission;

public interface RationaleListener {

    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
