/*
 * The game activity: GameActivityBase runs the engine; this hands UnionCommon the channel SDK
 * wrapper that the game's SDK calls go through.
 */
package com.zalrilin.fytx;

import android.os.Bundle;

public class fytx2 extends GameActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnionCommon.setUnionInterface(new ZALRILINInterface(this));
	}
}
