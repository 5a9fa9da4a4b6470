/*
 * A plain mutable record of one configured ad source; tests key their source maps by its id.
 */
package com.vivo.ad.model;

/**
 * 一个配置的广告源
 */
public class AdCandidate {

  public int id;
  /**优先级，数值越小越优先**/
  public int priority;
  /**同等优先级中的权重**/
  public float weight;

  public AdCandidate(int id, int priority, float weight) {
    this.id = id;
    this.priority = priority;
    this.weight = weight;
  }
}
