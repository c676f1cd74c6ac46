/*
 * Declares an empty final class with no members or behavior.
 */
package kr.dratelio;

public final class Holder {
}
