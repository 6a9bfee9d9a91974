package com.ralvenex.itw.commonlib.data.strings;

/**
 * Product id of purchase button 5 (40 units).
 */
public class ProductSku5 {
    public String get() {
        return "points_40";
    }
}
