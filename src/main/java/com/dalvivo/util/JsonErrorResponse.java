/*
 * Gson data holder for an error reply; only message is exposed.
 */
package com.dalvivo.util;

public class JsonErrorResponse
{
	private String error;

	private String message;

	public String getMessage()
	{
		return message;
	}
}
