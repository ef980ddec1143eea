package com.renmeno.clientAPI;

/**
 * Pairs a mapping on doubles with its reverse mapping.
 */
public interface DoubleFunction {
	double apply(double n);
	double inverse(double n);
}
