/*
 * Checked exception that carries a numeric code; DownloadTask throws it with 40214 once every
 * attempt has failed.
 */
package com.vivo.mobilead.download;

public class DownloadException extends Exception {

  private final int code;

  public DownloadException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public String getErrorMessage() {
    return getMessage();
  }
}
