/*
 * Declares an empty package-private class with no fields or methods.
 */
package kr.dratelio.download;

class UnusedHolder {
}
