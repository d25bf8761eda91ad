// Stand-in for the IGAWorks commerce SDK's IgawCommerce class. Its Currency enum names no currency
// (the app names none), so a currency code finds no match.
package com.igaworks.commerce;

public class IgawCommerce {
    public enum Currency {
        ;

        public static Currency getCurrencyByCurrencyCode(String currencyCode) {
            for (Currency currency : values()) {
                if (currency.name().equalsIgnoreCase(currencyCode)) {
                    return currency;
                }
            }
            return null;
        }
    }
}
