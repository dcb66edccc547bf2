/*
 * Contract with one method that lets an implementer inject a passed DeleteDownloadFragment
 * instance.
 */
package com.rentalin.phantommoviesapp.mova.ui.download.delete;

public interface DeleteDownloadFragment_GeneratedInjector {
  void injectDeleteDownloadFragment(DeleteDownloadFragment deleteDownloadFragment);
}
