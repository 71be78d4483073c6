package com.share.ftp.ftps;

/**
* NOOP answers the client's no-op (do nothing) command.
*
*/
public class CmdNOOP extends FtpCmd implements Runnable {

	public static final String message="TEMPLATE!!";
	
	/**
	* @param sessionThread owning thread
	* @param input the command which called this constructor
	*/
	public CmdNOOP(SessionThread sessionThread,
	String input) {
		// The input string is not used.
		super(sessionThread, CmdNOOP.class.toString());
	}
	
	/**
	* Replies that the no-op succeeded.
	*/
	public void run() {
		// Code 200 reports success. Nothing else is done, and the reply ends in CRLF as FTP
		// replies require.
		sessionThread.writeString("200 NOOP ok\r\n");
	} // End running method for thread
} // End CmdNOOP class
