/*
 * Single-method contract through which an implementer injects the DownloadFragment instance it is
 * passed.
 */
package com.rentalin.phantommoviesapp.mova.ui.download;

public interface DownloadFragment_GeneratedInjector {
  void injectDownloadFragment(DownloadFragment downloadFragment);
}
