package com.eltavo.StkCamSDK;

// Base class of the IOCTL message structs in AVIOCTRLDEFs
public class AVIoctrlMsg {
}
