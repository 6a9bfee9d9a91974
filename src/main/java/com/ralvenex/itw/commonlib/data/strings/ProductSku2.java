package com.ralvenex.itw.commonlib.data.strings;

/**
 * Product id of purchase button 2 (5 units).
 */
public class ProductSku2 {
    public String get() {
        return "points_5";
    }
}
