package com.eltavo.StkCamSDK;

// Session info passed to IOCTL_Session_Check
public class SessionInfo {
}
