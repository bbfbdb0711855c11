/*
 * Decides whether an SSL error reported for a request should be treated as acceptable. It requires
 * the certificate issuer to carry one fixed common name and one fixed organization name. The host
 * of the failing URL must also resolve to a private address or appear in the whitelist given at
 * construction.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import app.network.nsd.AddressUtils;

import util.Logger;

import android.net.http.SslCertificate;
import android.net.http.SslError;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class SolneNixSslErrorChecker
{
	/**
	 * Compared against InetAddress.toString() of the resolved host, so entries must use that
	 * string form.
	 */
	private final Set<String> whiteListedHosts;

	public SolneNixSslErrorChecker(final Set<String> whiteListedHosts)
	{
		this.whiteListedHosts = whiteListedHosts;
	}

	/**
	 * Returns true only if all four checks pass. A host that cannot be parsed or resolved leaves
	 * address null, so the result is false and the failure is only logged.
	 */
	public final boolean isTrustedSslError(SslError error)
	{
		final SslCertificate.DName dname = error.getCertificate().getIssuedBy();

		InetAddress address = null;
		try
		{
			// InetAddress.getByName may perform a DNS lookup, so this call can block on the
			// network.
			address = InetAddress.getByName(new URL(error.getUrl()).getHost());
		}
		catch (final MalformedURLException e)
		{
			Logger.warn(TAG, e.getLocalizedMessage());
		}
		catch (final UnknownHostException e)
		{
			Logger.warn(TAG, e.getLocalizedMessage());
		}

		return Intrinsics.areEqual(dname.getCName(), "SolneNix") &&
				Intrinsics.areEqual(dname.getOName(), "Smart Atoms Inc.") &&
				(address != null) &&
				(AddressUtils.isPrivateAddress(address) || whiteListedHosts.contains(address.toString()));
	}

	/**
	 * Holds no members and is created once in the static initializer below.
	 */
	public static final Companion Companion;
	private static final String TAG = SolneNixSslErrorChecker.class.getSimpleName();

	public static final class Companion
	{
		private Companion() {}
	}

	static
	{
		Companion = new Companion();
	}
}
