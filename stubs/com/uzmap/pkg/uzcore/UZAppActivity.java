/*
 * Stand-in for the hybrid-app engine (not its code): the activity that hosts the web views and
 * hands activity results back to the module that asked for them.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

public class UZAppActivity extends Activity {

	private final SparseArray<UZModule> resultModules = new SparseArray<>();

	public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
		resultModules.put(requestCode, module);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UZModule module = resultModules.get(requestCode);
		resultModules.remove(requestCode);
		if (module != null) {
			module.onActivityResult(requestCode, resultCode, data);
		}
	}
}
