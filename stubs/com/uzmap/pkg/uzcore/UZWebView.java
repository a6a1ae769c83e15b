/*
 * Stand-in for the hybrid-app engine (not its code): the web view a module is created on. Here it
 * only carries the activity that hosts it.
 */
package com.uzmap.pkg.uzcore;

public class UZWebView {

	private final UZAppActivity activity;

	public UZWebView(UZAppActivity activity) {
		this.activity = activity;
	}

	public UZAppActivity getContext() {
		return activity;
	}
}
