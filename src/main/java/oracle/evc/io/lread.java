package oracle.evc.io;

/**
 * The native methods below only link once the static block has loaded the library, which runs on
 * first use of the class.
 */
public class lread
{

public static final int crfmJNIret_NINIT   = 0;  // crf-mon not initalized
public static final int crfmJNIret_NOENV   = 1;  // No environment variable
public static final int crfmJNIret_NCTX    = 2;  // Unable to create Context
public static final int crfmJNIret_NNODE   = 3;  // unable to create cnode
public static final int crfmJNIret_NCONN   = 4;  // unable to connect2node
public static final int crfmJNIret_ENODE   = 5;  // error within cnode name
public static final int crfmJNIret_OBUF    = 6;  // output buffer overflow
public static final int crfmJNIret_READF   = 7;  // error reading network
public static final int crfmJNIret_NNEWL   = 8;  // newline not found
public static final int crfmJNIret_SENDF   = 9;  // error sending request
public static final int crfmJNIret_NMAST   = 10; // not the master
public static final int crfmJNIret_NKEY    = 11; // No key passed
public static final int crfmJNIret_NREAD   = 12; // DB read failed
public static final int crfmJNIret_SUCC    = 13; // Success
public static final int crfmJNIret_TIMEOUT = 14; // Network send timeout

// load crf11 (UNIX) or oracrf11 (Windows)
static
{
String OS = System.getProperties().getProperty("os.name", "unknown_os_name");
// Any os.name containing "Windows" loads oracrf11; anything else, including the "unknown_os_name"
// default, loads crf11. If the library is missing, loadLibrary throws UnsatisfiedLinkError here,
// class initialization fails, and lread cannot be used.
if (OS.indexOf("Windows", 0)>=0) System.loadLibrary("oracrf11");
else System.loadLibrary("crf11");
}

// wrappers for C
public native boolean  connect(String cnode_name);
public native boolean  connect(String cnode_name, int timeout);
public native void     disconnect();
public native String   readLine();
public native boolean  send(String msg);
public native String   getErrorText();
public native int      getErrorCode();
public native String   getNodeName();
}
