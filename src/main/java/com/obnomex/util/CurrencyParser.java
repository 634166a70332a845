/*
 * Parses price strings made of an amount followed by a symbol into a PriceInfo, and maps the
 * symbol to a three-letter code through a lookup table; an unknown symbol gives "---".
 */
package com.obnomex.util;

public class CurrencyParser {

    public static class PriceInfo {
        public double amount = 0.0;
        public String symbol;
        public String currencyCode = "---";

    }


    private static final String [][] EURO_ALIASES = {
            { "\u20ac", "EUR" }
    };

    /**
     * Each row starts with the code itself, so a code also maps to itself. A symbol listed in
     * several rows resolves to the first of them, e.g. "kr" gives DKK.
     */
    private static final String [][] CURRENCY_TABLE = {
            { "BGN", "Lv", "\u043b\u0432." },
            { "CHF" },
            { "CZK", "K\u010d", "\u041a\u0447" },
            { "DKK", "Dkr", "kr" },
            { "EUR", "\u20ac" },
            { "GBP", "\u00a3", "GB\u00a3", "\u00a3UK" },
            { "HUF", "Ft" },
            { "NOK", "kr", "NKr" },
            { "PLN", "z\u0142", "zl", "\u0437\u043b" },
            { "RON", "L" },
            { "RUB", "\u0440\u0443\u0431.", "\u0420\u0443\u0431.", "\u0440\u043e\u0441. \u0440\u0443\u0431." },
            { "SEK", "kr" },
            { "USD", "$US", "US$", "$" }
    };

    public static String currencyCode(String symbol) {

        for (int i=0; i<CURRENCY_TABLE.length; ++i) {
            for (int j=0; j<CURRENCY_TABLE[i].length; ++j) {
                if (CURRENCY_TABLE[i][j].equals(symbol))
                    return CURRENCY_TABLE[i][0];
            }
        }

        return "---";
    }

    public static PriceInfo parsePrice(String price) {

        try {
            // The string is split on single whitespace characters. The first token is the amount,
            // with a comma accepted as the decimal separator, and the last token is the symbol,
            // e.g. "4,50 USD" gives 4.5 and USD.
            String [] parts = price.split("\\s");

            PriceInfo result = new PriceInfo();
            result.amount = Double.parseDouble(parts[0].replace(',', '.'));
            result.symbol = parts[ parts.length - 1 ];
            result.currencyCode = currencyCode(result.symbol);

            return result;
        }
        catch (Throwable t) {

        }


        // Null, empty or non-numeric input throws inside the try, and the method ends here with
        // null.
        return null;
    }
}
