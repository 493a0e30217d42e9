/*
 * Stand-in for the old AdMob SDK's AdRequest (an ad service, not rebuilt here): it only keeps the
 * testing flag that the app sets.
 */
package com.google.ads;

public class AdRequest {
	private boolean testing;

	public void setTesting(boolean testing) {
		this.testing = testing;
	}
}
