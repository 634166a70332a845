package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Store prices come as amount and symbol; the purchase screen needs the amount and the currency code. */
public class CurrencyParserTest {

	@Test
	public void readsAmountAndCurrencyOfAStorePrice() {
		CurrencyParser.PriceInfo price = CurrencyParser.parsePrice("4,99 \u20ac");
		assertEquals(4.99, price.amount, 0.0001);
		assertEquals("EUR", price.currencyCode);
		assertEquals("---", CurrencyParser.parsePrice("12.50 XYZ").currencyCode);
	}

	@Test
	public void anUnreadablePriceGivesNull() {
		assertNull(CurrencyParser.parsePrice("free"));
		assertNull(CurrencyParser.parsePrice(null));
	}
}
