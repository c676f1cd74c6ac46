/*
 * Declares an empty package-private class with no members.
 */
package kr.dratelio.cache;

class Placeholder {
}
