package com.vivo.mobilead.model;

/**
 * 请求可携带的广告数据
 */
public class AdResponse {
}
