/*
 * Six capitalization classes, declared from MegaCap down to NanoCap.
 */
package com.privabex.domain;

public enum MarketCapType {
	MegaCap, LargeCap, MidCap, SmallCap, MicroCap, NanoCap
}
