/*
 * Eighteen sector names; ordinals follow this order, so inserting a constant shifts every later
 * one.
 */
package com.privabex.domain;

public enum Sectors {
	CapitalGoods, ConsumerDurables, ConsumerNonDurables, ConsumerServices, Miscellaneous, Technology, Transportation, Other, ConsumerDiscretionary, ConsumerStaples, Energy, Financials, HealthCare, Industrials, Materials, TelecommunicationServices, Utilities, Conglomerates
}
