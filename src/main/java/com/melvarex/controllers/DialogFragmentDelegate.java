package com.melvarex.controllers;

/**
 * Told by a dialog fragment when it is shown and dismissed, so the host activity knows whether a
 * dialog is on screen.
 */
public interface DialogFragmentDelegate {
    void onShowDialog();

    void onDismissDialog();
}
