/*
 * Integer 2D point with valid and underground flags. Arithmetic methods return new points that
 * carry this point's underground flag, except addSelf, which changes this point in place. The FP
 * variants use X's fixed-point div, mul and sqrt.
 */
package com.dorredex.zumzum.idreamsky;

class Coords
{
	int x = 0;
	int y = 0;
	boolean valid = false;
	boolean underground = false;
	
	Coords(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	Coords(int x, int y, boolean undergnd)
	{
		this.x = x;
		this.y = y;
		this.underground = undergnd;
	}

	Coords cloneCoords()
	{
		return new Coords(x, y, underground);
	}
	
	Coords add(Coords c)
	{
		return new Coords(x+c.x, y+c.y, underground);
	}
	
	Coords addSelf(Coords c)
	{
		x += c.x;
		y += c.y;
		return this;
	}

	Coords sub(Coords c)
	{
		return new Coords(x-c.x, y-c.y, underground);
	}

	/**
	 * Integer division truncates toward zero, e.g. (-3,5) divided by 2 gives (-1,2); a divisor of
	 * 0 throws ArithmeticException.
	 */
	Coords div(int d)
	{
		return new Coords(x/d, y/d, underground);
	}

	Coords divFP(int f)
	{
		return new Coords(X.div(x, f), X.div(y, f), underground);
	}

	static int distance(Coords a, Coords b)
	{
		int xdif = a.x - b.x;
		int ydif = a.y - b.y;
		return X.sqrt(xdif * xdif + ydif * ydif);
	}

	static int distanceFP(Coords a, Coords b)
	{
		int xdif = a.x - b.x;
		int ydif = a.y - b.y;
		return X.sqrt(X.mul(xdif, xdif) + X.mul(ydif, ydif));
	}
}
