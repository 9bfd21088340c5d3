/*
 * Performs a blocking HTTP GET with query parameters and headers, returning the response body as a
 * UTF-8 string and the status code through an out array.
 */
package org.test.flashtest.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpGetReader
{
	final static int READ_TIMEOUT = 30000;
	final static int CONNECT_TIMEOUT = 30000;

	/**
	 * Joins entries as URL-encoded key=value pairs separated by &, in the map's iteration order,
	 * with no leading ?; e.g. {q: "a b"} gives "q=a+b". A null or empty map yields "".
	 */
	private String __getGetDataString(Map<String, String> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;

		if(params != null)
		{
			for(Map.Entry<String, String> entry : params.entrySet())
			{
				if (first)
				{
					first = false;
				}
				else
				{
					result.append("&");
				}

				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}

		return result.toString();
	}

	public String getUrl(final String strUrl, final Map<String, String> param, final Map<String, String> header, int[] outStatusCode)
	{
		HttpURLConnection conn  = null;

		try
		{
			// The query is appended directly, so strUrl must already end with ? or a separator
			// when param is non-empty.
			String reqUrl = strUrl + __getGetDataString(param);

			URL url = new URL(reqUrl);
			conn = (HttpURLConnection)url.openConnection();

			conn.setReadTimeout(READ_TIMEOUT);
			conn.setConnectTimeout(CONNECT_TIMEOUT);

			if (header != null)
			{
				for(Map.Entry<String, String> entry : header.entrySet())
				{
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			conn.setRequestMethod("GET");

			conn.connect();

			//get response..
			int responseCode = conn.getResponseCode();
			// If given, outStatusCode needs at least one element; slot 0 receives the code.
			if(outStatusCode != null)
			{
				outStatusCode[0] = responseCode;
			}

			InputStream stream;

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				stream = conn.getInputStream();
			}
			else
			{
				// Non-200 responses read the error body; getErrorStream can return null, which
				// makes the read throw and the method return "".
				stream = conn.getErrorStream();
			}

			//stream to string..
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;
			while((length = stream.read(buffer)) != -1)
			{
				result.write(buffer, 0, length);
			}

			return new String(result.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			// Any failure, such as a timeout or a null parameter value, yields an empty string.
			LogUtil.e(e);
			return "";
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
