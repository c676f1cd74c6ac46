/*
 * Declares an empty package-private class with no fields or methods.
 */
package kr.dratelio.adapter;

class AdapterHelper {
}
