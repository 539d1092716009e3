/*
 * Stand-in for the z/OS RACF Java API's PassTicket failure (com.ibm.eserver.zos.racf), which exists only on
 * z/OS: it carries the SAF return code, RACF return code and RACF reason code of a refused request.
 */
package com.ibm.eserver.zos.racf;

/**
 * Thrown by IRRPassTicket when a PassTicket cannot be generated.
 */
public class IRRPassTicketGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int safRc;
	private final int racfRc;
	private final int racfRsn;

	public IRRPassTicketGenerationException(int safRc, int racfRc, int racfRsn) {
		super("PassTicket generation failed: SAF return code " + safRc + ", RACF return code " + racfRc
				+ ", RACF reason code " + racfRsn);
		this.safRc = safRc;
		this.racfRc = racfRc;
		this.racfRsn = racfRsn;
	}

	public int getSafRc() {
		return safRc;
	}

	public int getRacfRc() {
		return racfRc;
	}

	public int getRacfRsn() {
		return racfRsn;
	}
}
