/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ralsadex.smart_home.communication_lib;

public class Test {
}
