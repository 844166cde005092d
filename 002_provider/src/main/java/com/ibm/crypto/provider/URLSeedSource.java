/*
 * Reads seeds from a URL opened once in the constructor: file URLs go through FileInputStream and
 * all others through openStream. fillSeed locks the stream while it fills the whole array, so
 * concurrent callers never get the same bytes. A read error or an early end of the stream becomes
 * an InternalError.
 */
package com.ibm.crypto.provider;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Seeds read from a URL, such as a file of random bytes.
 */
final class URLSeedSource extends SeedGenerator
{
	private final DataInputStream in;

	URLSeedSource(String url) throws IOException
	{
		URL source = new URL(url);
		InputStream stream = "file".equalsIgnoreCase(source.getProtocol())
				? new FileInputStream(urlToFile(source))
				: source.openStream();
		in = new DataInputStream(stream);
	}

	@Override
	void fillSeed(byte[] seed)
	{
		try
		{
			synchronized (in)
			{
				in.readFully(seed);
			}
		}
		catch (IOException e)
		{
			throw new InternalError("Cannot read the seed source: " + e.getMessage(), e);
		}
	}
}
