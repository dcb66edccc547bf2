/*
 * Declares one method through which an implementing component injects a given
 * DownloadDialogFragment instance.
 */
package com.rentalin.phantommoviesapp.mova.ui.dialog.download;

public interface DownloadDialogFragment_GeneratedInjector {
  void injectDownloadDialogFragment(DownloadDialogFragment downloadDialogFragment);
}
