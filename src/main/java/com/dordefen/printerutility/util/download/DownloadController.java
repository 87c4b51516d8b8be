package com.dordefen.printerutility.util.download;

import androidx.lifecycle.ViewModel;

/**
 * Declares no members of its own; everything comes from ViewModel.
 */
public final class DownloadController extends ViewModel {
}
