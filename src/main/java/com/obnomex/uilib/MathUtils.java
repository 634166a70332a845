package com.obnomex.uilib;

/**
 * Interpolation helpers for the cover flow's animations.
 */
public class MathUtils {

	/**
	 * Interpolates through three values: atMinusOne at t = -1, atZero at t = 0 and atOne at t = 1,
	 * linearly between them (and continued linearly beyond). For example lerp(0, 10, 0, 0.5f) is 5.
	 */
	public static float lerp(float atMinusOne, float atZero, float atOne, float t) {
		if (t < 0) return atZero + (atZero - atMinusOne) * t;
		return atZero + (atOne - atZero) * t;
	}

	/** Limits value to the range min..max. */
	public static float clamp(float value, float min, float max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}
}
