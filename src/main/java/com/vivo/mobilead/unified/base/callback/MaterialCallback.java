/*
 * Reports whether an ad's materials were fetched, passing either the MaterialInfo or an AdError.
 */
package com.vivo.mobilead.unified.base.callback;

import com.vivo.ad.model.AdError;
import com.vivo.ad.model.MaterialInfo;

public interface MaterialCallback {

  void onSuccess(MaterialInfo materialInfo);

  void onError(AdError adError);
}
