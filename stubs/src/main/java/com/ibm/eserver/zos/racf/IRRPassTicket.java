/*
 * Stand-in for the z/OS RACF Java API's PassTicket generator (com.ibm.eserver.zos.racf), which exists only on
 * z/OS. It checks the request as RACF would (user ID and application name of 1 to 8 characters) and computes
 * the 8-character ticket from the user, the application and the current minute, like a PassTicket; there is no
 * secured sign-on key, so the ticket proves nothing.
 */
package com.ibm.eserver.zos.racf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generates PassTickets: one-time passwords for a user signing on to an application.
 */
public class IRRPassTicket {

	/** Return codes of a request with a missing or too long user ID or application name. */
	static final int SAF_RC_FAILED = 8;
	static final int RACF_RC_FAILED = 8;
	static final int RACF_RSN_PARAMETER_ERROR = 4;

	private static final String TICKET_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	public IRRPassTicket() {
	}

	/**
	 * Generates a PassTicket for the user and application.
	 * 
	 * @param userId
	 *            The user ID, 1 to 8 characters
	 * @param applId
	 *            The application name, 1 to 8 characters
	 * @return The 8-character PassTicket
	 * @throws IRRPassTicketGenerationException
	 *             When the user ID or application name is missing or too long
	 */
	public String generate(String userId, String applId) throws IRRPassTicketGenerationException {
		if (!validName(userId) || !validName(applId))
			throw new IRRPassTicketGenerationException(SAF_RC_FAILED, RACF_RC_FAILED, RACF_RSN_PARAMETER_ERROR);
		long minute = System.currentTimeMillis() / 60000;
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-256")
					.digest((userId + "/" + applId + "/" + minute).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder ticket = new StringBuilder();
		for (int i = 0; i < 8; i++)
			ticket.append(TICKET_CHARACTERS.charAt((digest[i] & 0xff) % TICKET_CHARACTERS.length()));
		return ticket.toString();
	}

	private static boolean validName(String name) {
		return name != null && !name.isEmpty() && name.length() <= 8;
	}
}
