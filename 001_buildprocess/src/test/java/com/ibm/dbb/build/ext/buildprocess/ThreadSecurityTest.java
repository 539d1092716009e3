package com.ibm.dbb.build.ext.buildprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Checks that setThreadSecurity returns 0 for a valid user and application. On failure it must
 * throw ThreadSecurityException with a message that names the error.
 */
class ThreadSecurityTest {

	@Test
	void setsThreadSecurityOrThrowsWithTheCodeName() throws Exception {
		// A return of 0 means the thread security was set.
		assertEquals(0, ThreadSecurity.setThreadSecurity("IBMUSER", "DBBAPPL"));

		// the PassTicket is generated for an 8-character user, the native call refuses the blank in it
		ThreadSecurityException e = assertThrows(ThreadSecurityException.class,
				() -> ThreadSecurity.setThreadSecurity("IBM USER", "DBBAPPL"));
		assertTrue(e.getMessage().contains("EINVAL"), e.getMessage());

		// An empty user is refused with the SAF return code in the message rather than an errno
		// name.
		e = assertThrows(ThreadSecurityException.class, () -> ThreadSecurity.setThreadSecurity("", "DBBAPPL"));
		assertTrue(e.getMessage().contains("SAF return code: 8"), e.getMessage());
	}
}
