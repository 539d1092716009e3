package com.ibm.dbb.repository.internal;

/**
 * Constants shared by the repository client and its objects.
 */
public interface RepositoryConstants {

	/**
	 * The TLS protocols used when neither the client nor the build property dbb.RepositoryClient.sslProtocols
	 * names any.
	 */
	String[] DEFAULT_SSL_PROTOCOLS = { "TLSv1.2", "TLSv1.3" };
}
