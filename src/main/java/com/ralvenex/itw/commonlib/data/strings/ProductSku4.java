package com.ralvenex.itw.commonlib.data.strings;

/**
 * Product id of purchase button 4 (20 units).
 */
public class ProductSku4 {
    public String get() {
        return "points_20";
    }
}
