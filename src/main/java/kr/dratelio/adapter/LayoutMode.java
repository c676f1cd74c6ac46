/*
 * Names the three layout modes an adapter can report: List, Grid, Justified.
 */
package kr.dratelio.adapter;

public enum LayoutMode {
    List, Grid, Justified;
}
