/*
 * Declares an empty type with no fields or methods.
 */
package com.alvetra.data;

public class User {

}
