/*
 * Only one currency constant, USD, exists.
 */
package com.privabex.domain;

public enum Currency {
	USD
}
