package com.ralvenex.itw.commonlib.data.strings;

/**
 * Product id of purchase button 6 (80 units).
 */
public class ProductSku6 {
    public String get() {
        return "points_80";
    }
}
