/*
 * Runs only the base activity setup, with no layout, extras or result of its own.
 */
package cn.lannedor.flygift.user;

import android.os.Bundle;

import cn.lannedor.flygift.app.BaseActivity;

public class FinishPayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
