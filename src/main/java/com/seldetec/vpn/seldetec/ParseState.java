package com.seldetec.vpn.seldetec;

/**
 * Two states of HttpResponseReader: reading header text or reading a body.
 */
public enum ParseState {
  Header(1),
  Body(2);

  private int value = 1;

  private ParseState(int value) {
    this.value = value;
  }
}
