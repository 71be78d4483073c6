package com.share.ftp.ftps;

/**
* FEAT provides the FTP client a method of determining the features of the FTP virtualDrive.<br>
*/
public class CmdFEAT extends FtpCmd implements Runnable {

	public static final String message="TEMPLATE!!";
	
	/**
	* @param sessionThread owning thread
	* @param input the command which called this constructor
	*/
	public CmdFEAT(SessionThread sessionThread,
	String input) {
		// The input string is not used. The label passed up is this class's name.
		super(sessionThread, CmdFEAT.class.toString());
	}
	
	/**
	* Writes the list of supported features to the client.
	*/
	public void run() {
		// Multi-line reply: the "211-" opening line and the "211 End" closing line enclose the
		// features, each on its own line with one leading space.
		sessionThread.writeString("211-Features supported\r\n");
		sessionThread.writeString(" UTF8\r\n");
		sessionThread.writeString("211 End\r\n");
		// log level 3: debug messages
	  	myLog.l(3, "Gave FEAT response");
	}
} // End CmdFEAT class
