package com.example.plugin;

/** A translation engine the plugin offers to the host app. */
public class Translator {
    /**
     * Example: "abc" becomes "cba"; surrogate pairs keep their order, and a null text throws.
     */
    public String translate(String text) {
        return new StringBuilder(text).reverse().toString();
    }
}
