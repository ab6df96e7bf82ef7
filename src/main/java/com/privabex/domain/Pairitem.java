/*
 * Plain string key and value pair; the public fields are not final, so callers can change them
 * directly.
 */
package com.privabex.domain;

public class Pairitem {
    public String key;
    public String value;
 
    public Pairitem(String key, String value){
        this.key = key;
        this.value = value;
    }
}
