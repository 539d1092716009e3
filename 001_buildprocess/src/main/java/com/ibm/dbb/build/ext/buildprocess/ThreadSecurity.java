/*
 * Sets the calling thread's security identity through a native library. setThreadSecurity
 * generates a RACF PassTicket for the user and application, then passes the user, application and
 * ticket to the native call as default-charset bytes. A nonzero return code from that call becomes
 * a ThreadSecurityException naming the error. The native library is loaded when the class
 * initializes.
 */
package com.ibm.dbb.build.ext.buildprocess;

import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.internal.jni.LogNative;
import com.ibm.eserver.zos.racf.IRRPassTicket;
import com.ibm.eserver.zos.racf.IRRPassTicketGenerationException;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadSecurity {

	static {
		try {
			// A load failure is rethrown unchecked, so class initialization fails and the class
			// cannot be used.
			System.loadLibrary("ThreadSecurity");
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps native return codes to error names; a code missing from the map puts null into the
	 * failure message.
	 */
	private static final Map<Integer, String> returnCodes = new HashMap<Integer, String>() {
		{
			put(1, "EACCES");
			put(2, "EINVAL");
			put(3, "EMVSERR");
			put(4, "EMVSEXPIRE");
			put(5, "EMVSSAF2ERR");
			put(6, "EMVSSAFEXTRERR");
			put(7, "EPERM");
			put(8, "ESRCH");
			put(10, "ENOSYS");
			put(100, "ERROR CODE UNDEFINED");
		}
	};

	public static int setThreadSecurity(String userId, String applId) throws ThreadSecurityException {
		//generate the PassTicket
		IRRPassTicket irrPassTicket = new IRRPassTicket();
		String passTicket = null;
		try {
			passTicket = irrPassTicket.generate(userId, applId);
		} catch (IRRPassTicketGenerationException e) {
			throw new ThreadSecurityException(Messages.getMessage("ThreadSecurity_PASSTICKET_GENERATION_ERROR", e.getSafRc(), e.getRacfRc(), e.getRacfRsn()));
		}

		//set the thread security
		byte[] b_userId = 	(userId !=null) ? 	userId.getBytes(Charset.defaultCharset()):null;
		byte[] b_applId = 	(applId != null) ? 	applId.getBytes(Charset.defaultCharset()):null;
		byte[] b_passTicket = (passTicket != null) ? passTicket.getBytes(Charset.defaultCharset()):null;

		int rc = setThreadSecurity(b_userId, b_applId, b_passTicket);

		if(rc != 0) {
			throw new ThreadSecurityException(Messages.getMessage("ThreadSecurity_PTHREAD_CALL_FAILURE", returnCodes.get(rc)));
		}

		return rc;
	}

	private static native int setThreadSecurity(byte[] b_userId, byte[] b_applId, byte[] b_passTicket);


	/**
	 * Passes a message byte array and level to LogNative together with this class's logger.
	 */
	private static void logNative(byte[] b_message, int level) {
		Logger logger = LoggerFactory.getLogger(ThreadSecurity.class);
		LogNative.log(logger,b_message,level);
	}
}
