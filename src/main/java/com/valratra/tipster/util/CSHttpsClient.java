/*
 * Builds an Apache HTTP client whose connection manager knows only https on port 443, with an SSL
 * socket factory that trusts the certificates in the PKCS12 keystore packed as the raw
 * ssl_keystore resource. The context given to the constructor is kept so that the keystore can be
 * opened from resources when the client first asks for its connection manager.
 */
package com.valratra.tipster.util;

import android.content.Context;

import com.valratra.tipster.R;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * HTTP client whose https scheme trusts only the certificates in the app's own keystore,
 * res/raw/ssl_keystore. Host names are still verified.
 */
public class CSHttpsClient extends DefaultHttpClient
{
	private static final String kKeystoreType = "PKCS12";
	private static final String kKeystorePassword = "tipster";

	private Context fContext;

	public CSHttpsClient( Context aContext )
	{
		fContext = aContext;
	}

	/**
	 * @see org.apache.http.impl.client.AbstractHttpClient#createClientConnectionManager()
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager()
	{
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only https is registered, so a plain http URL has no scheme that this client can connect
		// with.
		schemeRegistry.register( new Scheme( "https", createSocketFactory(), 443 ) );
		// A single-connection manager serves one request at a time, built with this client's own
		// parameters.
		return new SingleClientConnManager( getParams(), schemeRegistry );
	}

	private SSLSocketFactory createSocketFactory()
	{
		try
		{
			KeyStore trusted = KeyStore.getInstance( kKeystoreType );
			InputStream keystoreStream = fContext.getResources().openRawResource( R.raw.ssl_keystore );
			// The stream is closed in the finally block even when load fails on a bad format or
			// password.
			try
			{
				trusted.load( keystoreStream, kKeystorePassword.toCharArray() );
			}
			finally
			{
				keystoreStream.close();
			}
			return new SSLSocketFactory( trusted );
		}
		catch( Exception e )
		{
			// Any failure, from a missing resource to an unreadable keystore, reaches the caller
			// as this unchecked exception with the cause kept.
			throw new IllegalStateException( "Cannot load the app's keystore", e );
		}
	}
}
