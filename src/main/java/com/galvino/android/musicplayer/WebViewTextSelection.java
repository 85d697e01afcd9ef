/*
 * Callback contract for delivering text selected in a web view.
 */
package com.galvino.android.musicplayer;

interface WebViewTextSelection {
    void SetWebViewTextSelection(String text);
}
