/*
 * Holds the list of material URLs an ad needs, exactly as given to the constructor.
 */
package com.vivo.ad.model;

import java.util.List;

/**
 * 广告素材
 */
public class Material {

  private final List<String> urls;

  public Material(List<String> urls) {
    this.urls = urls;
  }

  public List<String> getUrls() {
    return urls;
  }
}
