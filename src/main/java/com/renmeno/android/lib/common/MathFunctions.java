package com.renmeno.android.lib.common;

import com.renmeno.clientAPI.DoubleFunction;

/**
 * apply is the natural logarithm, inverse the arc cosine.
 */
public final class MathFunctions implements DoubleFunction {

	@Override
	public double apply(double n) {
		return Math.log(n);
	}

	@Override
	public double inverse(double n) {
		return Math.acos(n);
	}
}
