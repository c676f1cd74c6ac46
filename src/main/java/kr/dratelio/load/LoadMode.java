/*
 * Plain enum of three load-mode constants with no behavior.
 */
package kr.dratelio.load;

public enum LoadMode {
    Initial,
    LoadMore,
    Clone
}
