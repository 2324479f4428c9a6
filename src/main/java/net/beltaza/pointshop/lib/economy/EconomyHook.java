package net.beltaza.pointshop.lib.economy;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats and parses point amounts.
 */
public final class EconomyHook {

    /** Digits with optional {@code ,} thousands separators, an optional decimal part and suffix. */
    private static final Pattern AMOUNT =
            Pattern.compile("(\\d{1,3}(?:,\\d{3})+|\\d+)(\\.\\d+)?([kmbt])?", Pattern.CASE_INSENSITIVE);

    private static final String SUFFIXES = "kmbt";

    private EconomyHook() {}

    /** Whole number with thousands separators: 1234567 gives "1,234,567". */
    public static String formatExact(long amount) {
        return String.format(Locale.ROOT, "%,d", amount);
    }

    /** With two decimals at most: 0.5 gives "0.5", 1500.0 gives "1,500". */
    public static String formatExact(double amount) {
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(amount);
    }

    /** Short form with one decimal at most: 999 gives "999", 1500 gives "1.5k". */
    public static String format(long amount) {
        int power = -1;
        double value = amount;
        while (Math.abs(value) >= 1000 && power < SUFFIXES.length() - 1) {
            value /= 1000;
            power++;
        }
        if (power < 0) return String.valueOf(amount);
        double cut = Math.floor(value * 10) / 10;
        String number = cut == Math.floor(cut) ? String.valueOf((long) cut) : String.valueOf(cut);
        return number + SUFFIXES.charAt(power);
    }

    /** "1,500" and "1.5k" give 1500; anything else gives -1. */
    public static double parseAmount(String input) {
        Matcher matcher = AMOUNT.matcher(input == null ? "" : input.trim());
        if (!matcher.matches()) return -1;
        double value = Double.parseDouble(matcher.group(1).replace(",", "")
                + (matcher.group(2) == null ? "" : matcher.group(2)));
        if (matcher.group(3) != null) {
            value *= Math.pow(1000, SUFFIXES.indexOf(matcher.group(3).toLowerCase(Locale.ROOT)) + 1);
        }
        return value;
    }
}
