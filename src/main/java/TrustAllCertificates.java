import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An {@link X509TrustManager} implementation that validates peer certificates
 * against the platform's default trust store.
 */
final class TrustAllCertificates implements X509TrustManager
{

	private final X509TrustManager platformTrustManager;

	/**
	 * The constructor.
	 * 
	 * @param recvOuter {@link TelnetConnection} object.
	 */
	TrustAllCertificates(TelnetConnection recvOuter)
	{
		// Loaded once per instance; a null result makes every trust check fail.
		platformTrustManager = loadPlatformTrustManager();
	}

	private static X509TrustManager loadPlatformTrustManager()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			// The first X509TrustManager is used; if none exists or loading fails, null is
			// returned.
			for (TrustManager manager : factory.getTrustManagers())
				if (manager instanceof X509TrustManager)
					return (X509TrustManager) manager;
		}
		catch (GeneralSecurityException e)
		{
		}
		return null;
	}

	private X509TrustManager platform() throws CertificateException
	{
		// Without a platform manager every certificate is rejected, so handshakes fail rather than
		// go unchecked.
		if (platformTrustManager == null)
			throw new CertificateException("No default trust manager available");
		return platformTrustManager;
	}
	
	/**
	 * Method to check client trust against the default trust store.
	 * 
	 * @param pCertChain array of certs.
	 * @param pAuthType Authorization type.
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], String)
	 */
	@Override
	public final void checkClientTrusted(X509Certificate[] pCertChain, String pAuthType) throws CertificateException
	{
		platform().checkClientTrusted(pCertChain, pAuthType);
	}

	/**
	 * Method to check server trust against the default trust store.
	 * 
	 * @param pCertChain array of certs.
	 * @param pAuthType Authorization type.
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], String)
	 */
	@Override
	public final void checkServerTrusted(X509Certificate[] pCertChain, String pAuthType) throws CertificateException
	{
		platform().checkServerTrusted(pCertChain, pAuthType);
	}

	/**
	 * Returns the issuers accepted by the default trust store.
	 * 
	 * @return Issuers array.
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public final X509Certificate[] getAcceptedIssuers()
	{
		// With no platform manager no issuers are advertised.
		if (platformTrustManager == null)
			return new X509Certificate[0];
		return platformTrustManager.getAcceptedIssuers();
	}
}
