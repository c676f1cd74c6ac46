/*
 * Method-less listener type that PullDetailsView accepts through setOnReadyListener.
 */
package kr.dratelio.view.helpers;

public interface ReadyListener {
}
