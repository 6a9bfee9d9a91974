package com.ralvenex.itw.commonlib.data.strings;

/**
 * Product id of purchase button 3 (11 units).
 */
public class ProductSku3 {
    public String get() {
        return "points_11";
    }
}
