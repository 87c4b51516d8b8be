package com.dordefen.printerutility.util.download;

import androidx.lifecycle.w0_2;

/**
 * Declares no members of its own; everything comes from w0_2.
 */
public final class DownloadController extends w0_2 {
}
