/*
 * Immutable complex number: both parts are final, so each static operation returns a new instance
 * and leaves its arguments unchanged, and each overload taking a double treats it as a number with
 * imaginary part 0.
 */
package privodor.util.statistics.timeseries.ARIMA;

import java.io.Serializable;

/**
 * A complex number with the static arithmetic ZeroPolynomial uses.
 */
public class Complex implements Serializable
{
	private static final long serialVersionUID = 3187465093857325466L;
	private final double re;
	private final double im;

	public Complex()
	{
		this(0.0D, 0.0D);
	}

	public Complex(double re)
	{
		this(re, 0.0D);
	}

	public Complex(double re, double im)
	{
		this.re = re;
		this.im = im;
	}

	public static double abs(Complex z)
	{
		// Math.hypot keeps the magnitude finite where squaring the parts would overflow, e.g.
		// 1e200 + 1e200i gives about 1.414e200.
		return Math.hypot(z.re, z.im);
	}

	public static Complex add(Complex x, Complex y)
	{
		return new Complex(x.re + y.re, x.im + y.im);
	}

	public static Complex subtract(Complex x, Complex y)
	{
		return new Complex(x.re - y.re, x.im - y.im);
	}

	public static Complex subtract(double x, Complex y)
	{
		return subtract(new Complex(x), y);
	}

	public static Complex subtract(Complex x, double y)
	{
		return subtract(x, new Complex(y));
	}

	public static Complex multiply(Complex x, Complex y)
	{
		// (a+bi)(c+di) = (ac-bd) + (ad+bc)i; e.g. (1+2i)(3+4i) = -5 + 10i.
		return new Complex(x.re * y.re - x.im * y.im, x.re * y.im + x.im * y.re);
	}

	public static Complex multiply(double x, Complex y)
	{
		return new Complex(x * y.re, x * y.im);
	}

	public static Complex divide(Complex x, Complex y)
	{
		// Smith's method: divide through by the larger part of y so that |y|^2 cannot overflow.
		if(Math.abs(y.re) >= Math.abs(y.im))
		{
			// E.g. 1/(2+i): r = 0.5, den = 2.5, giving 0.4 - 0.2i. A zero y takes this branch too,
			// and r = 0/0 then makes both parts NaN.
			double r = y.im / y.re;
			double den = y.re + r * y.im;
			return new Complex((x.re + r * x.im) / den, (x.im - r * x.re) / den);
		}
		// E.g. 1/(1+2i): r = 0.5, den = 2.5, giving 0.2 - 0.4i.
		double r = y.re / y.im;
		double den = y.im + r * y.re;
		return new Complex((r * x.re + x.im) / den, (r * x.im - x.re) / den);
	}

	public static Complex divide(double x, Complex y)
	{
		return divide(new Complex(x), y);
	}
}
