package com.ralvenex.itw.commonlib.data.strings;

/**
 * Product id of purchase button 1 (1 units).
 */
public class ProductSku1 {
    public String get() {
        return "points_1";
    }
}
