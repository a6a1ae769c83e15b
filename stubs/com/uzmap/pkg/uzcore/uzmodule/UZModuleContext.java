/*
 * Stand-in for the hybrid-app engine (not its code): one JavaScript call, holding its parameters
 * as a JSON object; success and error print the reply with the call's name.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONException;
import org.json.JSONObject;

import com.uzmap.pkg.uzcore.UZAppActivity;

public class UZModuleContext extends JSONObject {

	private final String name;
	private final UZAppActivity context;

	public UZModuleContext(String name, JSONObject params, UZAppActivity context) throws JSONException {
		super(params.toString());
		this.name = name;
		this.context = context;
	}

	public UZAppActivity getContext() {
		return context;
	}

	/**
	 * Ignores delete and reaches no script, unlike the engine, which answers the call's JavaScript
	 * callback.
	 */
	public void success(JSONObject ret, boolean delete) {
		System.out.println(name + " success " + ret);
	}

	public void error(JSONObject err, boolean delete) {
		System.out.println(name + " error " + err);
	}
}
