/*
 * Content kinds that the main activity's tab listeners switch viewMode between.
 */
package kr.dratelio.activity;

public enum MediaType {
    Photo,
    Video,
    Group,
}
