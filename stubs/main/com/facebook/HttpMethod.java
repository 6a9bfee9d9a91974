// Stand-in for the Facebook SDK's HttpMethod (com.facebook): the Graph request methods used.
package com.facebook;

public enum HttpMethod {
    GET,
    DELETE
}
