/*
 * Stand-in for the old AdMob SDK's AdRequest (an ad service, not rebuilt here): the app only sets
 * its testing flag, which asks for nothing here.
 */
package com.google.ads;

public class AdRequest {

	public void setTesting(boolean testing) {
	}
}
