/*
 * Holds the camera address and ports that AVAPIs reads, plus TcpOrUdp, the outcome of the latest
 * connect call. Each connect call keeps the old setting for any empty argument, probes through a
 * fresh CameraLink and then sets TcpOrUdp. A connect call must come before AVAPIs.avInitialize for
 * its address and result to be used. The initialize, deinitialize, session and stop functions only
 * log and return 0.
 */
package com.eltavo.StkCamSDK;

import com.eltavo.log.Logger;

public class IOCTLAPIs {

	public static String TAG = "IOCTLAPIs:";
	//Error codes, all < 0
	public final static int IOCTL_ER_NoERROR =0;
	public final static int IOCTL_ER_SERVER_NOT_RESPONSE = -1;
	public final static int IOCTL_ER_FAIL_RESOLVE_HOSTNAME = -2;
	public final static int IOCTL_ER_ALREADY_INITIALIZED = -3;
	public final static int IOCTL_ER_FAIL_CREATE_MUTEX = -4;
	public final static int IOCTL_ER_FAIL_CREATE_THREAD = -5;
	public final static int IOCTL_ER_FAIL_CREATE_SOCKET = -6;
	public final static int IOCTL_ER_FAIL_SOCKET_OPT = -7;
	public final static int IOCTL_ER_FAIL_SOCKET_BIND = -8;
	public final static int IOCTL_ER_UNLICENSE = -10;
	public final static int IOCTL_ER_LOGIN_ALREADY_CALLED = -11;
	public final static int IOCTL_ER_NOT_INITIALIZED = -12;
	public final static int IOCTL_ER_TIMEOUT = -13;
	public final static int IOCTL_ER_INVALID_SID = -14;
	public final static int IOCTL_ER_UNKNOWN_DEVICE = -15;
	public final static int IOCTL_ER_FAIL_GET_LOCAL_IP = -16;
	public final static int IOCTL_ER_LISTEN_ALREADY_CALLED = -17;
	public final static int IOCTL_ER_EXCEED_MAX_SESSION = -18;
	public final static int IOCTL_ER_CAN_NOT_FIND_DEVICE = -19;
	public final static int IOCTL_ER_CONNECT_IS_CALLING = -20;
	public final static int IOCTL_ER_DEVICE_NOT_LISTENING = -24;
	public final static int IOCTL_ER_SESSION_CLOSE_BY_REMOTE = -22;
	public final static int IOCTL_ER_REMOTE_TIMEOUT_DISCONNECT = -23;
	public final static int IOCTL_ER_CH_NOT_ON = -26;
	public final static int IOCTL_ER_FAIL_CONNECT_SEARCH = -27;
	public final static int IOCTL_ER_MASTER_TOO_FEW = -28;
	public final static int IOCTL_ER_AES_CERTIFY_FAIL = -29;
	public final static int IOCTL_ER_SESSION_NO_FREE_CHANNEL = -31;
	public final static int IOCTL_ER_TCP_TRAVEL_FAILED = -32;
	public final static int IOCTL_ER_TCP_CONNECT_TO_SERVER_FAILED = -33;
	public final static int IOCTL_ER_CLIENT_NOT_SECURE_MODE = -34;
	public final static int IOCTL_ER_CLIENT_SECURE_MODE = -35;
	public final static int IOCTL_ER_DEVICE_NOT_SECURE_MODE = -36;
	public final static int IOCTL_ER_DEVICE_SECURE_MODE = -37;
	public final static int IOCTL_ER_INVALID_MODE = -38;
	public final static int IOCTL_ER_EXIT_LISTEN = -39;
	public final static int IOCTL_ER_NO_TCP_SUPPORT = -40;
	public final static int IOCTL_ER_NETWORK_UNREACHABLE = -41;
	public final static int IOCTL_ER_FAIL_SETUP_RELAY = -42;
	public final static int IOCTL_ER_NOT_SUPPORT_RELAY = -43;

	public final static int API_ER_ANDROID_NULL = -10000;
	
	/**
	 * The default host is replaced when the system property stk.camera.host is set.
	 */
	public static String m_ip = System.getProperty("stk.camera.host", "10.10.10.254");
	/**
	 * Ports are kept as strings and passed that way to CameraLink and CameraClient.configure.
	 */
	public static String m_tcpport = "5566";
	public static String m_udpport = "15566";	
	public static int IOCTL_Initialize()
	{
		Logger.print(2, "IOCTL_Initialize call");
		
		return 0;
	}

	public static int IOCTL_DeInitialize()
	{
		Logger.print(2, "IOCTL_DeInitialize call");		
		
		return 0;
	}	
	
	private static int IOCTL_Session_Check(int iOTCSessionID, SessionInfo sessionInfo)
	{
		int err_code = 0;
		
		Logger.print(2, "IOCTL_Session_Check call");
		
		return err_code;
	}
	
	private static void IOCTL_Session_Close(int iotcSessionID)
	{
		Logger.print(2, "IOCTL_Session_Close call");		
	}	
	
	private static int IOCTL_Get_SessionID()
	{
		Logger.print(2, "IOCTL_Get_SessionID call");
		
		return 0;
	}	
	
	/**
	 * The string that IOTC_Get_Version returns.
	 */
	public static final String ver = "1.2.16";
	public static String IOTC_Get_Version()
	{
		return ver;
	}	
	
	public static int IOCTL_Connect_Stop()
	{
		Logger.print(2, "IOCTL_Connect_Stop call");
		
		return 0;
	}
	
	/**
	 * 0 after IOCTL_Connect_ByAddress, 1 after IOCTL_ConnectUdp_ByAddress, and -1 whenever the
	 * link state is -1. avInitialize treats -1 as not initialized.
	 */
	public static int TcpOrUdp;
	private static int IOCTL_Connect_ByAddress(String strIp, String strport)
	{
		// Set before the probe, so a failed link can overwrite it with -1.
		TcpOrUdp = 0;
		// An empty argument keeps the previous value. A null argument throws on isEmpty.
		if(!strIp.isEmpty())
			IOCTLAPIs.m_ip = strIp;
		if(!strport.isEmpty())
			IOCTLAPIs.m_tcpport = strport;
		
		// Only the state of the link is read after connect, and the link itself is not kept.
		CameraLink link = new CameraLink();
		link.connect(m_ip, m_tcpport);
		
		if(link.state == -1)
			TcpOrUdp = -1;
		
		// Returns 0 whatever happens. Callers check TcpOrUdp instead.
		return 0;
	}
	
	public static int IOCTL_ConnectUdp_ByAddress(String strIp, String strTcpport, String strUdpport)
	{
		// The UDP port is only stored here, and the probe connects on m_tcpport.
		TcpOrUdp = 1;
		if(!strIp.isEmpty())
			IOCTLAPIs.m_ip = strIp;
		if(!strUdpport.isEmpty())
			IOCTLAPIs.m_udpport = strUdpport;
		if(!strTcpport.isEmpty())
			IOCTLAPIs.m_tcpport = strTcpport;
				
		CameraLink link = new CameraLink();
		link.connect(m_ip, m_tcpport);
		
		if(link.state == -1)
			TcpOrUdp = -1;
		
		return 0;
	}
	
	private static int IOCTL_ConnectAutomatic_ByAddress(String strIp, String strTcpport, String strUdpport)
	{
		if(!strIp.isEmpty())
			IOCTLAPIs.m_ip = strIp;
		if(!strUdpport.isEmpty())
			IOCTLAPIs.m_udpport = strUdpport;
		if(!strTcpport.isEmpty())
			IOCTLAPIs.m_tcpport = strTcpport;
				
		CameraLink link = new CameraLink();
		// Link state 1 gives TcpOrUdp 1 and state 2 gives 0. Any other state, such as 0, gives -1.
		link.connectWithPorts(m_ip, m_tcpport, m_udpport);
		
		if(link.state == 1)
			TcpOrUdp = 1;
		else if(link.state == 2)
			TcpOrUdp = 0;
		else
			TcpOrUdp = -1;
		
		// Returns 0 regardless, and the result is left in TcpOrUdp.
		return 0;
	}
	
	public static String m_strVer = "15.01.29.01";
	
}
