/*
 * Stand-in for the hybrid-app engine (not its code): the app's launcher activity, which the
 * notification tap and wakeUpApp open. Only what this module uses.
 */
package com.uzmap.pkg;

import com.uzmap.pkg.uzcore.UZAppActivity;

public class LauncherUI extends UZAppActivity {
}
