/*
 * Lists five exchange codes; their ordinals follow this declared order.
 */
package com.privabex.domain;

public enum Exchanges {
	NMS, NYSE, NASDAQ, AMEX, CBOE
}
