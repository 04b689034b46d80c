/*
 * Formats a fraction as a locale-aware percentage with at least the given number of fraction
 * digits: 0.256 with 1 digit gives 25.6% in English locales.
 */
package my.android.util;

import java.text.NumberFormat;

/**
 * @see java.text.NumberFormat
 */
public class PercentFormatter {
	
	public static String formatPercent(float percent,int digits){
		NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMinimumFractionDigits(digits);
        return percentFormat.format(percent);
	}

}
