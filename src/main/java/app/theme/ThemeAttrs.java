/*
 * Groups five fixed integer arrays as public static constants with no methods; the array
 * references are final, but callers can still change their elements.
 */
package app.theme;

public final class ThemeAttrs {
	public static final int[] attrsFirst = new int[] { 2130968867, 2130968868, 2130968869, 2130968870, 2130968971, 2130969050 };

	public static final int[] attrsSecond = new int[] { 2130968919, 2130968920, 2130968921 };

	public static final int[] attrsThird = new int[] { 2130969080, 2130969085, 2130969113, 2130969488, 2130969489, 2130969490,
			2130969491 };

	public static final int[] attrsFourth = new int[] { 2130968658, 2130968834, 2130969046, 2130969203, 2130969257, 2130969432 };

	public static final int[] attrsFifth = new int[] { 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300,
			2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306 };
}
