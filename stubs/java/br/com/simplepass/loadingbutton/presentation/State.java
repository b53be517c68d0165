// Stand-in for loading-button-android's State (not the library itself): the states the stand-in
// CircularProgressButton moves between.
package br.com.simplepass.loadingbutton.presentation;

public enum State {
    IDLE,
    PROGRESS
}
