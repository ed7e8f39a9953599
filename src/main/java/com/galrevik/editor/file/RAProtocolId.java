package com.galrevik.editor.file;

/**
 * Message ids of the protocol. A reply id is its request id with bit 0x8000 set.
 */
public class RAProtocolId {

	/// List files message
	public static final long REQ_LIST = 0x0000000000000001;   
	/**
	 * Example: REQ_LIST 0x1 with bit 0x8000 set gives REP_LIST 0x8001.
	 */
	public static final long REP_LIST = 0x0000000000008001;

	/// Delete file message
	public static final long REQ_DELETE = 0x0000000000000002;
	public static final long REP_DELETE = 0x0000000000008002;

	/// Copy file message
	public static final long REQ_COPY = 0x0000000000000003;
	public static final long REP_COPY = 0x0000000000008003;
	
	/// create new file message
	public static final long REQ_CREATE_FILE = 0x0000000000000004;
	public static final long REP_CREATE_FILE = 0x0000000000008004;

	/// client request to make a new dir
	public static final long REQ_MAKE_DIR = 0x0000000000000005;
	public static final long REP_MAKE_DIR = 0x0000000000008005; 
	
	/// client requests rename file
    public static final long REQ_RENAME = 0x0000000000000006;
    public static final long REP_RENAME = 0x0000000000008006;

    /// client requests perform i/o operations
    /// such as: read, write, lseek.	
    public static final long REQ_FILEIO = 0x0000000000000007;
    public static final long REP_FILEIO = 0x0000000000008007;
    
    /// client wants to kill server process
    public static final long REQ_KILLME = 0x0000000000000008;

    /// client wants to change ch permission
    public static final long REQ_CH_PERMISSION = 0x0000000000000009;
    public static final long REP_CH_PERMISSION = 0x0000000000008009;

    /// client wants to change partition from rw to ro and vice versa.
    public static final long REQ_REMOUNT = 0xA;
    /**
     * REQ_REMOUNT is written as 0xA, the same value as 0x000000000000000A, so its reply is 0x800A.
     */
    public static final long REP_REMOUNT = 0x000000000000800A;

    /// client wants to list all mount points
    public static final long REQ_LIST_MOUNTS = 0xB;
    public static final long REP_LIST_MOUNTS = 0x000000000000800B;
    
    /**
     * Not paired with any request id. It has all of the low 16 bits set.
     */
    public static final long REP_UNKNOWN = 0x000000000000FFFF;
}
