/*
 * Checks that AdRequestBuilder copies each setter's value into the built config, and which
 * defaults the unset fields keep.
 */
package com.vivo.mobilead.unified.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.vivo.mobilead.model.AdResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestConfigTest {

  @Test
  public void buildsTheRequestWithEncodedExtras() {
    AdResponse adData = new AdResponse();
    // The extras contain non-ASCII text, a space, '=' and '&', so every kind of character the
    // encoding changes is covered.
    AdRequestConfig config = new AdRequestConfig.AdRequestBuilder("p1")
        .setSessionId("s1").setAdData(adData).setExtras("城市=a b&x").setAdType(3)
        .setRepeat(2).setWidth(720).setPosition(4).setPriority(5).setSortOrder(6).setTtl(7)
        .build();

    assertEquals("p1", config.getPlacementId());
    assertEquals("s1", config.getSessionId());
    assertSame(adData, config.getAdData());
    // Expected form-encoded UTF-8: each of the two Chinese characters becomes three %XX bytes, '='
    // becomes %3D, the space becomes '+', and '&' becomes %26.
    assertEquals("%E5%9F%8E%E5%B8%82%3Da+b%26x", config.getExtras());
    assertEquals(3, config.getAdType());
    assertEquals(2, config.getRepeat());
    assertEquals(720, config.getWidth());
    assertEquals(4, config.getPosition());
    assertEquals(5, config.getPriority());
    assertEquals(6, config.getSortOrder());
    assertEquals(7, config.getTtl());
  }

  @Test
  public void unsetValuesKeepTheirDefaults() {
    // Only the placement id is given.
    AdRequestConfig config = new AdRequestConfig.AdRequestBuilder("p1").build();

    assertNull(config.getExtras());
    assertNull(config.getAdData());
    // Repeat defaults to 1 and position to 0, while priority, sort order and TTL default to -1;
    // width and ad type are not checked.
    assertEquals(1, config.getRepeat());
    assertEquals(0, config.getPosition());
    assertEquals(-1, config.getPriority());
    assertEquals(-1, config.getSortOrder());
    assertEquals(-1, config.getTtl());
  }
}
