package unnamed;

/*
 * Fixed-point math (16.16) and bit helpers: Boid's physics, the pin poses, the menus' flag tests.
 */
public final class Engine
{
	// 16.16 angles: pi, pi / 2 and a full turn as Boid wraps them
	static final int PI = 205887;
	static final int HALF_PI = 102944;
	static final int TWO_PI = 411775;

	/**
	 * Moves v toward 0 by rate times dt, never past 0: with v 10 and a step of 16 the result is 0.
	 */
	public static int decay(int rate, int v, int dt)
	{
		// The long keeps the product of the two values from overflowing before the shift back to
		// 16.16.
		int step = (int)(((long)rate * (long)dt) >> 16);
		if(v > 0)
			return v > step ? v - step : 0;
		if(v < 0)
			return -v > step ? v + step : 0;
		return 0;
	}

	public static int sign(int v)
	{
		if(v > 0)
			return 1;
		return v < 0 ? -1 : 0;
	}

	// the cosine of an angle in radians; both have `point` fraction bits
	public static int fixedCos(int point, int angle)
	{
		int a = point <= 16 ? angle << (16 - point) : angle >> (point - 16);
		// Java's % keeps the sign of the dividend, so a negative angle is lifted into 0..2 pi
		// below.
		a %= TWO_PI;
		if(a < 0)
			a += TWO_PI;
		int result;
		if(a <= HALF_PI)
			result = cosine(a);
		else if(a <= PI)
			result = -cosine(PI - a);
		else if(a <= PI + HALF_PI)
			result = -cosine(a - PI);
		else
			result = cosine(TWO_PI - a);
		return point <= 16 ? result >> (16 - point) : result << (point - 16);
	}

	// cos x for 0 <= x <= pi/2 (16.16): 1 - x^2/2 (1 - x^2/12 (1 - x^2/30 (1 - x^2/56)))
	private static int cosine(int x)
	{
		// x can reach HALF_PI, whose square does not fit an int, so the square is taken in long.
		long x2 = ((long)x * (long)x) >> 16;
		long t = 65536 - x2 / 56;
		t = 65536 - ((x2 * t) >> 16) / 30;
		t = 65536 - ((x2 * t) >> 16) / 12;
		t = 65536 - ((x2 * t) >> 16) / 2;
		return (int)t;
	}

	// square root of v (with `point` fraction bits), same format
	public static int sqrtFixed(int point, int v)
	{
		if(v <= 0)
			return 0;
		// Shifting by `point` keeps the root in the same format: point 16 and v = 4.0 (262144)
		// give 2^34, whose root 131072 is 2.0.
		long n = (long)v << point;
		long root = 0;
		long bit = 1L << 62;
		while(bit > n)
			bit >>= 2;
		while(bit != 0)
		{
			if(n >= root + bit)
			{
				n -= root + bit;
				root = (root >> 1) + bit;
			}
			else
			{
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int)root;
	}

	// direction of the vector (x, y) as Boid measures angles: (cos a, -sin a) points along (x, y); 0 <= a <= 2 pi
	public static int atan2Fixed(int x, int y)
	{
		int dy = -y;
		if(x == 0 && dy == 0)
			return 0;
		long ax = x < 0 ? -(long)x : x;
		long ay = dy < 0 ? -(long)dy : dy;
		int a;
		// Dividing by the larger side keeps t in 0..1; above 45 degrees atan(t) becomes pi/2 -
		// atan(1/t).
		if(ax >= ay)
			a = arctan((int)((ay << 16) / ax));
		else
			a = HALF_PI - arctan((int)((ax << 16) / ay));
		if(x < 0)
			a = PI - a;
		if(dy < 0)
			a = TWO_PI - a;
		return a;
	}

	// atan t for 0 <= t <= 1 (16.16): pi/4 t + t (1 - t) (0.2447 + 0.0663 t)
	private static int arctan(int t)
	{
		long lt = t;
		long pull = (lt * (65536 - lt)) >> 16;
		// 51472, 16037 and 4345 are the formula's pi/4, 0.2447 and 0.0663 in 16.16.
		return (int)(((51472L * lt) >> 16) + ((pull * (16037 + ((4345 * lt) >> 16))) >> 16));
	}

	// degrees (16.16) to radians (16.16)
	public static int toFixed(int degrees)
	{
		// 90 degrees (5898240) gives 102943, one below HALF_PI because the division truncates.
		return (int)((long)degrees * PI / (180L << 16));
	}

	public static int[] newArray(int n)
	{
		return new int[n];
	}

	public static boolean testBit(int mask, int bit)
	{
		return ((mask >> bit) & 1) != 0;
	}
}
