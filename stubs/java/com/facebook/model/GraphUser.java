// Stand-in for the Facebook SDK 3 Graph user: the account's id.
package com.facebook.model;

public interface GraphUser {
	String getId();
}
