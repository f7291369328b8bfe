// Stand-in for AndPermission 1.1's com.yanzhenjie.permission.Rationale (see AndPermission): lets
// the rationale dialog go on with a request or give it up.
package com.yanzhenjie.permission;

public interface Rationale {

    void resume();

    void cancel();
}
