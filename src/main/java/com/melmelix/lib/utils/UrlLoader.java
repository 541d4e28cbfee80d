/*
 * Fetches a URL and parses the whole body, read in 4 KB chunks and decoded as UTF-8, as one JSON
 * object. A non-200 status, an I/O error or invalid JSON gives null, and the connection is
 * disconnected in every case.
 */
package com.melmelix.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UrlLoader {

	public JSONObject loadUrlJSONObjectData(String url){
		HttpURLConnection connection = null;

		try{
			connection = (HttpURLConnection)new URL(url).openConnection();

			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];

			for(int read; (read = in.read(buffer)) != -1;)
				out.write(buffer, 0, read);

			return new JSONObject(out.toString("UTF-8"));
		}catch(Exception ex){
			return null;
		}finally{
			if(connection != null)
				connection.disconnect();
		}
	}
}
