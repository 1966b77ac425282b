package com.hp.gwlm.util;

/**
 * Does math on granularity-based values by converting the doubles to longs with
 * GwlmMath.cvt, operating on the longs, and converting back, so rounding is the
 * same everywhere.
 * 
 * something like this:	
 * 
 * private final GranMath gmGran = new GranMath(controlParameters.getGranularity());
 * 
 *and through the code, instead of doing:
 * 
 *   GwlmMath.cvt(x, granularity) + GwlmMath.cvt(y, granularity)
 * 
 * you do:
 * 
 *   gmGran.add(x,y) 
 */

public class GranMath {
	private final double g;

	public GranMath(double granularity) {
		g = granularity;
	}
	
	public long toLong(double d) {
		return GwlmMath.cvt(d, g);
	}

	public double toDouble(long x) {
		return GwlmMath.cvt(x, g);
	}
	
	public double add(double x, double y) {
		long xInt = GwlmMath.cvt(x, g);
		long yInt = GwlmMath.cvt(y, g);
		return GwlmMath.cvt(xInt+yInt, g);
	}
	
	public double subtract(double x, double y) {
		long xInt = GwlmMath.cvt(x, g);
		long yInt = GwlmMath.cvt(y, g);
		return GwlmMath.cvt(xInt-yInt, g);
	}
}
