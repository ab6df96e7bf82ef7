package com.privabex.util;

import android.util.Xml;

import com.privabex.domain.StockQuotes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads <quote> elements of an XML quote feed into StockQuotes. The symbol comes from a symbol
 * attribute or child; name, price, change, percent change, volume and exchange from children,
 * matched by tag name ignoring case. Other tags are skipped. Only the unused
 * PrivaBexDatabaseSource.downloadUrl calls it.
 */
public class StockAPIXmlParser {

	public StockAPIXmlParser() {
	}

	/**
	 * ns is the namespace of the symbol attribute; null means none.
	 */
	public List<StockQuotes> parse(InputStream in, String ns)
			throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);

		List<StockQuotes> quotes = new ArrayList<StockQuotes>();
		StockQuotes quote = null;
		String tag = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				tag = parser.getName();
				if ("quote".equalsIgnoreCase(tag)) {
					quote = new StockQuotes();
					quote.setSymbol(parser.getAttributeValue(ns, "symbol"));
				}
			} else if (event == XmlPullParser.TEXT && quote != null && tag != null) {
				readField(quote, tag, parser.getText().trim());
			} else if (event == XmlPullParser.END_TAG) {
				if ("quote".equalsIgnoreCase(parser.getName()) && quote != null) {
					quotes.add(quote);
					quote = null;
				}
				tag = null;
			}
			event = parser.next();
		}
		return quotes;
	}

	private void readField(StockQuotes quote, String tag, String text) {
		if (text.isEmpty()) {
			return;
		}
		String key = tag.toLowerCase();
		try {
			if (key.equals("symbol")) {
				quote.setSymbol(text);
			} else if (key.equals("name")) {
				quote.setName(text);
			} else if (key.equals("price") || key.equals("lasttradepriceonly")) {
				quote.setLatestprice(Double.parseDouble(text));
			} else if (key.equals("change")) {
				quote.setChange(Double.parseDouble(text));
			} else if (key.equals("changeinpercent") || key.equals("changepercent")) {
				quote.setChangepercent(Double.parseDouble(text.replace("%", "")));
			} else if (key.equals("volume")) {
				quote.setLatestvolume(Double.parseDouble(text));
			} else if (key.equals("stockexchange")) {
				quote.setStockExchange(text);
			}
		} catch (NumberFormatException e) {
			// A value such as "N/A" leaves the field at 0.
		}
	}
}
