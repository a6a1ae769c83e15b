/*
 * Stand-in for the hybrid-app engine (not its code): the base class of a module, created on a web
 * view; the engine calls its public jsmethod_NAME(UZModuleContext) methods.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Intent;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public UZAppActivity getContext() {
		return webView.getContext();
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		getContext().startActivityForResult(this, intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
