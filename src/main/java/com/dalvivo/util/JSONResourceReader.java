/*
 * Reads a raw resource as UTF-8 text once, at construction, and later maps that text onto a
 * requested class with Gson. Lines are joined without their line breaks, which JSON treats as
 * plain whitespace. If reading fails, the error is logged and whatever text was read up to then is
 * kept.
 */
package com.dalvivo.util;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public class JSONResourceReader
{
	private static final String LOGTAG = JSONResourceReader.class.getSimpleName();

	private String jsonString;

	public JSONResourceReader(Resources res, int resourceId)
	{
		InputStream jsonInputStream = res.openRawResource(resourceId);
		Writer jsonWriter = new StringWriter();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(jsonInputStream, "UTF-8"));
			String line = reader.readLine();
			while (line != null)
			{
				jsonWriter.write(line);
				line = reader.readLine();
			}
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, "Unhandled exception while using JSONResourceReader", e);
		}
		finally
		{
			try
			{
				jsonInputStream.close();
			}
			catch (Exception e)
			{
				Log.e(LOGTAG, "Unhandled exception while using JSONResourceReader", e);
			}
		}

		this.jsonString = jsonWriter.toString();
	}

	public <T> T constructUsingGson(Class<T> clazz)
	{
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(this.jsonString, clazz);
	}
}
