/*
 * Converts between a real amount and a whole count of granularity units g. The first cvt divides
 * and rounds, giving Long.MAX_VALUE when g is not positive; the second multiplies back.
 */
package com.hp.gwlm.util;

public class GwlmMath {
	public static long cvt(double d, double g) throws IllegalArgumentException {
		long l;
		if (d == 0) 
			l = 0;
		else if (g <= 0)
			l = Long.MAX_VALUE;
		else
			l = Math.round(d / g);
		return l;
	}	

	public static double cvt(long x, double g) throws IllegalArgumentException {
		double d;
		if (x == 0) {
			d = 0.0;
		} else if (g <= 0) {
			d = 0.0;
		} else if (g <= 1.0) {
			// scale the granularity to an integer to avoid fractional rounding error
			int decimalPlaces = digitsToTheRight(g);
			double pow10 = Math.pow(10.0, decimalPlaces);
			long tmp = (long) (pow10 * g);
			return (tmp * x) / pow10;
		} else {
			d = x * g;
		}
		return d;
	}
	
    static int digitsToTheRight(double d) {
    	int digits = 0;
    	long l = (long) d;
    	while (d != l) {
    		d *= 10;
    		l = (long) d;
    		digits++;
    	}
    	return digits;
    }
}
